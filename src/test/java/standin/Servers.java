package standin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The log-server stand-in for tests, and waiting for what the app sends it. */
public final class Servers {
    /**
     * One server for the whole test run, started on first use.
     */
    private static TrackerLogServer logServer;

    /** The running log server, its requests cleared; tracker.server points at it. */
    public static TrackerLogServer logServer() {
        try {
            if (logServer == null) {
                // Port 0 lets the system pick a free port.
                logServer = new TrackerLogServer(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Set on every call, so each test reaches this server and sees only its own requests.
        System.setProperty("tracker.server", logServer.url());
        logServer.requests().clear();
        return logServer;
    }

    /** Runs the main looper until cond holds, for up to 10 s. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling each round runs what the app posted to the main thread before cond is
            // checked; cond is checked once even past the deadline.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The pause lets background threads, such as HTTP replies, move on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first request that matches, once it has arrived. */
    public static TrackerLogServer.Request await(Predicate<TrackerLogServer.Request> match) {
        TrackerLogServer.Request[] found = new TrackerLogServer.Request[1];
        await(() -> (found[0] = logServer.requests().stream().filter(match).findFirst().orElse(null)) != null);
        return found[0];
    }

    /** Requests of the action type (GSNTracker's actiontype or ZPSTracker's ActionType). */
    public static Predicate<TrackerLogServer.Request> action(String type) {
        // The two trackers spell the key differently.
        return r -> type.equals(r.get("actiontype")) || type.equals(r.get("ActionType"));
    }

    /** Lets replies in flight arrive, then counts the requests that match. */
    public static long settleAndCount(Predicate<TrackerLogServer.Request> match) {
        // Absence cannot be awaited, so this idles for a fixed 500 ms and then counts; a request
        // arriving later is not counted.
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
        return logServer.requests().stream().filter(match).count();
    }
}
