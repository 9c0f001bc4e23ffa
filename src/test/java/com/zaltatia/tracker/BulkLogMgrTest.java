/*
 * Exercises the batched "bulk" log path against a local log server under Robolectric. Each test
 * launches AppActivity, drains the startup requests, queues step or JS-error logs, then advances
 * the main looper by the bulk interval until one POST carries the whole batch. The MD5 helper
 * recomputes the expected signature so the `sig` parameter can be checked byte for byte. Tests
 * that change the static `IS_NEW_VERSION` flag or the `JSErrorMgr` singleton reset them, so one
 * test's mode or rate-limit counts don't leak into the next.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Servers.await;

import android.os.Looper;

import com.zaltatia.platform.AppActivity;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;
import standin.TrackerLogServer;

@RunWith(RobolectricTestRunner.class)
public class BulkLogMgrTest {
    private TrackerLogServer server;

    @Before
    public void setUp() {
        // The flag is static, and `newVersionBatchGoesToZpsBulkUrlWithItsSignature` sets it, so it
        // is forced back to old-version mode before every test.
        GSNTracker.IS_NEW_VERSION = false;
        server = Servers.logServer();
    }

    @After
    public void tearDown() {
        GSNTracker.IS_NEW_VERSION = false;
    }

    /**
     * Builds the activity first because the tracker is set up during its lifecycle, then sets
     * region and app info as the game's JS would.
     */
    private void launch() {
        Robolectric.buildActivity(AppActivity.class).setup();
        BulkLogMgr.getInstance().scanLog();
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM);
        GSNTracker.setAppInfo("tala", "2.1");
        // Waits for startup traffic to finish and then clears it, so later lookups for the first
        // POST only ever see the batch under test.
        Servers.settleAndCount(r -> true);
        server.requests().clear();
    }

    /** The next bulk POST, once the bulk timer has run. */
    private TrackerLogServer.Request nextBulk() {
        Servers.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GSNTracker.TIME_INTERVAL_BULK_LOG));
            return server.requests().stream().anyMatch(r -> "POST".equals(r.method));
        });
        TrackerLogServer.Request bulk = await(r -> "POST".equals(r.method));
        // Removing the matched request makes a second call to `nextBulk` return the following
        // batch rather than the same one again.
        server.requests().remove(bulk);
        return bulk;
    }

    /**
     * `BigInteger(1, digest)` reads the 16 bytes as a positive number, and `%032x` pads to 32 hex
     * digits, so a digest starting with byte 0x0f still gives "0f..." rather than losing its
     * leading zero.
     */
    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void stepLogsAreSentTogetherAndSigned() throws Exception {
        launch();
        // The Vietnamese extra data checks that non-ASCII text survives the JSON and form encoding
        // unchanged.
        GSNTracker.addLogStepStart("u1", "load", "START", "ok", "10", "Màn chơi 1", "1700000000000");
        GSNTracker.addLogStepPortalList("u1", "portal9", "list", "END", "fail", "20", "d2", "1700000001000");
        TrackerLogServer.Request bulk = nextBulk();
        assertEquals("/ClientZP/log_bulk.php", bulk.path);
        assertEquals("tala", bulk.get("appname"));
        JSONArray items = new JSONArray(bulk.get("BulkJSON"));
        assertEquals(2, items.length());
        JSONObject start = items.getJSONObject(0);
        assertEquals("STEP_START", start.getString("ActionType"));
        JSONObject startData = start.getJSONObject("ActionData");
        assertEquals("load", startData.getString("StepName"));
        assertEquals("START", startData.getString("StartOrEnd"));
        assertEquals("ok", startData.getString("StepStatus"));
        assertEquals("1700000000000", startData.getString("Time"));
        assertEquals("Màn chơi 1", startData.getString("ExtraData"));
        JSONObject portal = items.getJSONObject(1);
        assertEquals("STEP_PORTALLISTGAME", portal.getString("ActionType"));
        assertEquals("portal9", portal.getJSONObject("ActionData").getString("PortalID"));
        // The signature is expected to be MD5 over "GSN", the app name, two empty pieces and the
        // raw `BulkJSON` string, concatenated in that order.
        assertEquals(md5("GSN" + "tala" + "" + "" + bulk.get("BulkJSON")), bulk.get("sig"));
    }

    @Test
    public void queuedLogsGoOutUnderTheOldAppInfo() throws Exception {
        launch();
        GSNTracker.addLogStepStart("u1", "load", "START", "ok", "10", "d1", "1");
        GSNTracker.setAppInfo("newgame", "3.0");
        // The looper is not idled here, so the POST is expected to be sent by the `setAppInfo`
        // call itself, still carrying the earlier app name and version.
        TrackerLogServer.Request bulk = await(r -> "POST".equals(r.method));
        assertEquals("tala", bulk.get("appname"));
        assertEquals("2.1", bulk.get("appVersion"));
        assertEquals(1, new JSONArray(bulk.get("BulkJSON")).length());
    }

    /**
     * Gives reflective access to private fields so tests can reset singletons and shift stored
     * timestamps.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void jsErrorsAreRateLimitedAndRepeatsCounted() throws Exception {
        launch();
        // Clears the singleton so this test starts with a fresh `JSErrorMgr` and no counts from
        // earlier tests.
        field(JSErrorMgr.class, "_inst").set(null, null);
        // Four distinct errors, then two repeats of the first, while only three items are expected
        // in the first batch.
        for (int i = 1; i <= 4; i++) {
            GSNTracker.logJSError("main.js", String.valueOf(i), "boom " + i, "");
        }
        GSNTracker.logJSError("main.js", "1", "boom 1", "");
        GSNTracker.logJSError("main.js", "1", "boom 1", "");
        JSONArray first = new JSONArray(nextBulk().get("BulkJSON"));
        assertEquals(3, first.length());
        for (int i = 0; i < 3; i++) {
            assertEquals("JS_ERROR", first.getJSONObject(i).getString("ActionType"));
            assertEquals("boom " + (i + 1), first.getJSONObject(i).getJSONObject("ActionData").getString("Message"));
        }

        JSErrorMgr errors = JSErrorMgr.instance();
        Field windowStart = field(JSErrorMgr.class, "lastTimeDuplicate");
        // Moves the recorded window start 61,000 ms into the past so the next error is logged
        // after the window has closed.
        windowStart.set(errors, (Long) windowStart.get(errors) - 61_000);
        GSNTracker.logJSError("other.js", "9", "late", "");
        JSONArray grouped = new JSONArray(nextBulk().get("BulkJSON"));
        assertEquals(1, grouped.length());
        assertEquals("boom 1", grouped.getJSONObject(0).getJSONObject("ActionData").getString("Message"));
        // The two repeats of "boom 1" are expected to come back as one grouped item with a count
        // of 2.
        assertEquals(2, grouped.getJSONObject(0).getInt("Count"));
    }

    @Test
    public void errorGroupKeepsOnlyTheTenNewestOnceItsWindowEnds() throws Exception {
        launch();
        field(JSErrorMgr.class, "_inst").set(null, null);
        JSErrorMgr errors = JSErrorMgr.instance();
        // The list is read once and kept, so its size can be checked after more errors have been
        // logged.
        List<?> tracked = (List<?>) field(JSErrorMgr.class, "arDuplicateLog").get(errors);
        for (int i = 1; i <= 12; i++) {
            GSNTracker.logJSError("main.js", String.valueOf(i), "boom " + i, "");
        }
        Field windowStart = field(JSErrorMgr.class, "lastTimeDuplicate");
        windowStart.set(errors, (Long) windowStart.get(errors) - 61_000);
        GSNTracker.logJSError("main.js", "13", "boom 13", "");
        // Twelve distinct errors are tracked, and once the window closes only ten are expected to
        // remain.
        assertEquals(10, tracked.size());
    }

    @Test
    public void newVersionBatchGoesToZpsBulkUrlWithItsSignature() throws Exception {
        // Set before `launch()` so the tracker starts up in new-version mode.
        GSNTracker.setNewVersion();
        launch();
        GSNTracker.addLogStepStart("tala", "zp", "ok", "s1", "1.0", "10", "2.1");
        TrackerLogServer.Request bulk = nextBulk();
        assertEquals("/BCO/log_bulk.php", bulk.path);
        assertEquals("tala", bulk.get("GameName"));
        JSONArray items = new JSONArray(bulk.get("BulkJSON"));
        assertEquals("STEP_START", items.getJSONObject(0).getString("ActionType"));
        ZPSTracker zps = (ZPSTracker) field(ZPSTracker.class, "_inst").get(null);
        // `generateBulkLogSignature` is expected to return the "&sig=" query fragment, so the
        // prefix is added to the server's value before comparing.
        assertEquals(zps.generateBulkLogSignature(bulk.get("BulkJSON")), "&sig=" + bulk.get("sig"));
        assertTrue(bulk.get("sig").matches("[0-9a-f]{32}"));
    }
}
