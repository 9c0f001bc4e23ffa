/*
 * Checks GSNTracker's direct (old-version) logging against a local log server, from the activity
 * launch through install, source, login, alive, debug, step and custom logs. `launch()` builds
 * AppActivity and sets the region and app info, and most tests then call the tracker and wait for
 * a matching request by its action type. Flags that confirm a send (first open, source logged) are
 * read from the activity's private preferences, and tests check that once a flag is set the
 * request is not sent again. One test fakes the Play Store referrer service so the referrer read
 * at startup can be traced into a SOURCE log.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Servers.action;
import static standin.Servers.await;
import static standin.Servers.settleAndCount;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.zaltatia.platform.AppActivity;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.Servers;
import standin.TrackerLogServer;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
    private TrackerLogServer server;
    private AppActivity activity;

    /** The game's start: AppActivity runs initTracker, then the JS sets the region and app. */
    private AppActivity launch() {
        AppActivity launched = Robolectric.buildActivity(AppActivity.class).setup().get();
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM);
        GSNTracker.setAppInfo("tala", "2.1");
        return launched;
    }

    /**
     * The tracker's confirmation flags are expected in the activity's own preferences file, which
     * `getPreferences` opens.
     */
    private SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Before
    public void setUp() {
        GSNTracker.IS_NEW_VERSION = false;
        server = Servers.logServer();
        // Every test starts with a launched activity; tests that need a different startup, such as
        // an installed Play Store, call `launch()` again.
        activity = launch();
    }

    @Test
    public void sendTrackingSendsInstallUntilConfirmedAndActive() {
        GSNTracker.setPartnerID("zing");
        GSNTracker.setNativeVersion("105");
        GSNTracker.setJSVersion("js5");
        GSNTracker.sendTracking();
        TrackerLogServer.Request install = await(action("INSTALL"));
        assertEquals("/TrackClickInstall/log_directclient.php", install.path);
        assertEquals("tala", install.get("appname"));
        assertEquals("2.1", install.get("appVersion"));
        assertEquals("105", install.get("NativeVersion"));
        assertEquals("zing", install.get("partnerid"));
        assertEquals("js5", await(action("ACTIVE")).get("JSVersion"));
        // The first-open flag turns false only after the INSTALL send is confirmed, so the second
        // `sendTracking` below must send ACTIVE alone.
        await(() -> !prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));

        server.requests().clear();
        GSNTracker.sendTracking();
        await(action("ACTIVE"));
        // `settleAndCount` waits for traffic to stop and then counts, so a late INSTALL would
        // still be caught.
        assertEquals(0, settleAndCount(action("INSTALL")));
    }

    @Test
    public void installSourcesCallListenerAndStopOnceConfirmed() {
        List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        // An empty install source is expected to be neither sent nor passed to the listener, which
        // is why "" is missing from `heard` below.
        GSNTracker.install("");
        GSNTracker.installSource("gg-campaign");
        assertEquals("{\"Type\":\"GG\",\"Source\":\"gg-campaign\"}", await(action("SOURCE")).get("sourceinfo"));
        await(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));
        // Once the source is confirmed, the pending source saved for resending is expected to be
        // removed.
        assertFalse(prefs().contains(GSNTracker.KEY_SOURCE));

        server.requests().clear();
        // With the general source already confirmed, "organic" is expected to produce no SOURCE
        // request, leaving the FB source as the only one counted below.
        GSNTracker.install("organic");
        GSNTracker.installSourceFB("fb-ad");
        TrackerLogServer.Request fb = await(action("SOURCE"));
        assertEquals("{\"Type\":\"FB\",\"Source\":\"fb-ad\"}", fb.get("sourceinfo"));
        await(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_FB_LOG, false));
        GSNTracker.installSourceFB("fb-again");
        // One SOURCE after the clear: the first FB source; "fb-again" is dropped because the FB
        // flag is set, though the listener still hears it.
        assertEquals(1, settleAndCount(action("SOURCE")));
        assertEquals(List.of("gg-campaign", "organic", "fb-ad", "fb-again"), heard);
    }

    @Test
    public void unconfirmedSourceIsResentByNextLaunch() {
        // Points the tracker at a closed local port so the send fails, leaving the source saved in
        // preferences under `KEY_SOURCE`.
        System.setProperty("tracker.server", "http://127.0.0.1:1");
        GSNTracker.install("utm_source=mail", "10", "20", "false");
        Servers.await(() -> prefs().contains(GSNTracker.KEY_SOURCE));
        assertEquals(0, settleAndCount(action("SOURCE")));

        // A new server and a relaunch act as the next app start, and that start is expected to
        // resend the saved source.
        server = Servers.logServer();
        activity = launch();
        GSNTracker.sendTracking();
        String source = await(action("SOURCE")).get("sourceinfo");
        assertTrue(source, source.contains("\"Source\":\"utm_source=mail\",\"ReferrerClick\":\"10\""));
        await(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));
    }

    /** Robolectric plays the Play Store's install referrer service. */
    static class PlayStoreReferrer extends IGetInstallReferrerService.Stub {
        PlayStoreReferrer() {
            // Attaching itself as the local interface lets the bind hand this object straight back
            // to the caller in the same process.
            attachInterface(this, IGetInstallReferrerService.class.getName());
        }

        @Override
        public Bundle c(Bundle request) {
            Bundle details = new Bundle();
            details.putString("install_referrer", "utm_source=ads&utm_campaign=spring%20sale");
            details.putLong("referrer_click_timestamp_seconds", 1700000000L);
            details.putLong("install_begin_timestamp_seconds", 1700000100L);
            details.putBoolean("google_play_instant", false);
            return details;
        }
    }

    /**
     * Registers a Play Store package with the referrer service and its intent filter, then routes
     * binds to that component to `PlayStoreReferrer`.
     */
    static void installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        pm.installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindService(service, new PlayStoreReferrer());
    }

    @Test
    public void playStoreReferrerBecomesTheInstallSource() {
        installPlayStore();
        // Launched again because the referrer is read during startup, and the setUp launch
        // happened before the store existed.
        activity = launch();
        String source = await(action("SOURCE")).get("sourceinfo");
        assertEquals("{\"Source\":\"utm_source=ads&utm_campaign=spring%20sale\",\"ReferrerClick\":\"1700000000\","
                + "\"AppInstall\":\"1700000100\",\"InstantLaunch\":\"false\"}", source);
        assertEquals("utm_source=ads&utm_campaign=spring%20sale", GSNTracker.getReferrer());
        // The parameter value is expected URL-decoded ("%20" becomes a space), and a missing
        // parameter is expected to give "".
        assertEquals("spring sale", GSNTracker.getReferrerParam("utm_campaign"));
        assertEquals("", GSNTracker.getReferrerParam("utm_term"));
    }

    @Test
    public void loginStartsAliveEveryIntervalUntilMuted() {
        // A 1000 ms alive interval matches the 1000 ms step `awaitAfterIdling` uses, so every poll
        // crosses at least one interval.
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("42", "google", "g-open", "Ana Tran");
        String account = await(action("LOGIN")).get("accountinfo");
        assertEquals("{\"AccountID\":\"42\",\"AccountType\":\"google\",\"OpenAccount\":\"g-open\",\"ZingName\":\"Ana Tran\"}", account);
        TrackerLogServer.Request alive = awaitAfterIdling(action("ALIVE"));
        assertEquals("Ana Tran", alive.get("ZingName"));
        assertEquals("42", alive.get("ZingID"));

        GSNTracker.setEnableAlive(false);
        // Drains any ALIVE already in flight before the clear, so only sends after muting are
        // counted.
        settleAndCount(action("ALIVE"));
        server.requests().clear();
        // Five seconds at a 1000 ms interval would give several ALIVE requests if muting did not
        // hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, settleAndCount(action("ALIVE")));
    }

    /**
     * Advances the main looper by one second per poll until a matching request arrives, for logs
     * driven by looper timers.
     */
    private TrackerLogServer.Request awaitAfterIdling(java.util.function.Predicate<TrackerLogServer.Request> match) {
        Servers.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            return server.requests().stream().anyMatch(match);
        });
        return await(match);
    }

    @Test
    public void debugLogsGoToDebugUrlUntilDisabled() {
        GSNTracker.logLoadStart();
        // `true` is expected to turn into the message "SKIP_UPDATE".
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("disk full");
        GSNTracker.logImageLoadFail("bg.png");
        GSNTracker.logLoginFail("portal", "google", "ana", "denied");
        assertEquals("/TrackClickInstall/log_direct_debug.php", await(action("LOAD_START")).path);
        assertEquals("SKIP_UPDATE", await(action("LOAD_SUCCESS")).get("Message"));
        assertEquals("disk full", await(action("UPDATE_ERROR")).get("ErrorMessage"));
        assertEquals("bg.png", await(action("IMAGE_LOADFAIL")).get("ErrorMessage"));
        TrackerLogServer.Request loginFail = await(action("LOGIN_FAIL"));
        assertEquals("google", loginFail.get("ErrorType"));
        assertEquals("denied", loginFail.get("ErrorMessage"));

        GSNTracker.setEnableLog(false);
        server.requests().clear();
        GSNTracker.logLoadStart();
        GSNTracker.logUpdateError("again");
        GSNTracker.logCustom("buy", "x");
        // Counts every request, so the custom log, which normally goes to the step URL, must also
        // be silenced by `setEnableLog(false)`.
        assertEquals(0, settleAndCount(r -> true));
    }

    @Test
    public void directLogsCarryStepScreenAndCustomFields() {
        GSNTracker.logGameStep("battle", "START", "ok", "12", "x");
        TrackerLogServer.Request step = await(action("GAME_STEP"));
        assertEquals("/TrackClickInstall/log_directstep.php", step.path);
        assertEquals("battle", step.get("StepName"));
        assertEquals("START", step.get("StartOrEnd"));

        // The first screen view sets up a previous screen, so the second one can be checked for
        // `LastScreen` and the time since it.
        GSNTracker.logScreenView("lobby", "");
        await(r -> "lobby".equals(r.get("ScreenName")));
        GSNTracker.logScreenView("shop", "from lobby");
        TrackerLogServer.Request shop = await(r -> "shop".equals(r.get("ScreenName")));
        assertEquals("lobby", shop.get("LastScreen"));
        assertTrue(Long.parseLong(shop.get("TimeLastScreen")) >= 0);

        GSNTracker.logCustom("buy", "{\"gold\":5}");
        TrackerLogServer.Request custom = await(action("CUSTOM_LOG"));
        assertEquals("buy", custom.get("LogName"));
        assertEquals("{\"gold\":5}", custom.get("ExtraData"));
    }

    @Test
    public void portalInstallAndActiveGame() {
        GSNTracker.installGame("portal7", "pokerx", "3.0", "", "");
        TrackerLogServer.Request install = await(action("INSTALL"));
        assertEquals("portal7", install.get("partnerid"));
        assertEquals("pokerx", install.get("appname"));
        assertEquals("3.0", install.get("appVersion"));

        GSNTracker.activeGame("pid", "pokerx", "3.1");
        TrackerLogServer.Request active = await(action("ACTIVE"));
        assertEquals("pokerx", active.get("appname"));
        assertEquals("3.1", active.get("appVersion"));
    }

    @Test
    public void queriesAndClearCacheOnlyInTestRegion() {
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", GSNTracker.getAppStoreSource());
        assertTrue(GSNTracker.getDebugInfo().contains("AppName: tala"));

        prefs().edit().putBoolean(GSNTracker.KEY_FIRST_OPEN, false).commit();
        GSNTracker.clearCache();
        assertTrue(prefs().contains(GSNTracker.KEY_FIRST_OPEN));
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.clearCache();
        assertFalse(prefs().contains(GSNTracker.KEY_FIRST_OPEN));
    }

    @Test
    public void trackerServicesLogCustomAndSignedClientLog() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6");
        // Initialised separately with the application context, after the Android ID is set, so the
        // ID is expected in `AAIDorIDFV`.
        GSNTrackerServices.initTracker(activity.getApplicationContext());
        // The app name mixes non-ASCII text and "&" to check that form encoding round-trips it.
        GSNTrackerServices.setAppInfo("Cờ Tướng & Bạn", "2.1");
        GSNTrackerServices.logCustom("daily", "gift");
        TrackerLogServer.Request custom = await(r -> "daily".equals(r.get("LogName")));
        assertEquals("/TrackClickInstall/log_directstep.php", custom.path);
        assertEquals("CUSTOM_LOG", custom.get("actiontype"));
        assertEquals("gift", custom.get("ExtraData"));
        assertEquals("Cờ Tướng & Bạn", custom.get("appname"));
        assertEquals("a1b2c3d4e5f6", custom.get("AAIDorIDFV"));
        String time = custom.get("actiontime");
        // The expected signature is MD5 over partner ID, app name, unique ID, the last six
        // characters of the action time and "CUSTOM_LOG".
        assertEquals(BulkLogMgrTest.md5(custom.get("partnerid") + custom.get("appname") + custom.get("uniqueid")
                + time.substring(time.length() - 6) + "CUSTOM_LOG"), custom.get("sig"));

        ShadowLog.clear();
        GSNTrackerServices.logClientCustom(activity, "notifyOffline", "SHOW", "g1", "tok-5f2e", "label");
        TrackerLogServer.Request post = await(r -> "POST".equals(r.method));
        assertEquals("/api/log/logclient2", post.path);
        // The client log parameter is expected as platform, package, Android ID, then the call's
        // arguments, joined with "$".
        String param = "Android$com.zaltatia.platform$a1b2c3d4e5f6$SHOW$g1$tok-5f2e$label";
        assertEquals(param, post.get("param"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA256"));
        // The MAC is HMAC-SHA256 over the action name followed by the parameter string, then
        // Base64 encoded.
        String expected = Base64.encodeToString(mac.doFinal(("notifyOffline" + param).getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        // `Base64.DEFAULT` ends the text with a newline, so the expected value is trimmed before
        // it is compared.
        assertEquals(expected.trim(), post.get("mac"));
        // The token value must not appear in any logcat line written during the client log call.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("tok-5f2e")));
    }
}
