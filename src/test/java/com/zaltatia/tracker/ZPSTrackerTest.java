/*
 * Drives GSNTracker's public API in new-version mode and checks that each call reaches the single
 * or bulk endpoint with the new field names. setUp starts the server, switches the mode before the
 * activity is built, and then sets region, app, partner and portal info that later requests are
 * expected to carry. As in the old-mode tests, confirmation flags live in the activity's
 * preferences, and each kind of send stops once its flag is set. tearDown clears the static mode
 * flag so other test classes run in old-version mode.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Servers.action;
import static standin.Servers.await;
import static standin.Servers.settleAndCount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.zaltatia.platform.AppActivity;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;
import standin.TrackerLogServer;

/** GSNTracker's API in the new-version mode, where every call runs through ZPSTracker. */
@RunWith(RobolectricTestRunner.class)
public class ZPSTrackerTest {
    private TrackerLogServer server;
    private AppActivity activity;

    @Before
    public void setUp() {
        server = Servers.logServer();
        // Must come before the activity is built so the tracker starts up in new-version mode.
        GSNTracker.setNewVersion();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        GSNTracker.changeLocalURL(2);
        GSNTracker.setAppInfo("tala", "2.1");
        GSNTracker.setPartnerID("zp");
        GSNTracker.setPortalInfo("portalA", "distB");
    }

    @After
    public void tearDown() {
        GSNTracker.IS_NEW_VERSION = false;
    }

    private SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /**
     * Uses the platform default charset, which only matters if the signed text stops being ASCII;
     * the padding keeps leading zeros, as in `BulkLogMgrTest.md5`.
     */
    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void sendTrackingCarriesGameInfoAndSignature() throws Exception {
        GSNTracker.setNativeVersion("105");
        GSNTracker.setJSVersion("js5");
        GSNTracker.setCountryCode("VN");
        GSNTracker.sendTracking();
        TrackerLogServer.Request install = await(action("INSTALL"));
        assertEquals("/BCO/log_single.php", install.path);
        assertEquals("tala", install.get("GameName"));
        assertEquals("zp", install.get("GameDistributor"));
        assertEquals("portalA", install.get("PortalName"));
        assertEquals("distB", install.get("PortalDistributor"));
        assertEquals("2.1", install.get("VersionApp"));
        assertEquals("105", install.get("VersionNative"));
        assertEquals("js5", install.get("VersionJS"));
        assertEquals("VN", install.get("StoreCountryCode"));
        // The signature is expected to be MD5 over game, distributor, portal, portal distributor,
        // two empty pieces and the request's own `ActionTime`.
        assertEquals(md5("tala" + "zp" + "portalA" + "distB" + "" + "" + install.get("ActionTime")), install.get("sig"));
        await(action("ACTIVE"));
        await(() -> !prefs().getBoolean(ZPSTracker.KEY_FIRST_OPEN, true));

        server.requests().clear();
        GSNTracker.sendTracking();
        await(action("ACTIVE"));
        assertEquals(0, settleAndCount(action("INSTALL")));
    }

    @Test
    public void sourcesAreSentUntilConfirmedPerKind() {
        List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        GSNTracker.install("utm_source=x", "11", "22", "true");
        TrackerLogServer.Request source = await(action("SOURCE"));
        // A plain install source is expected to carry an empty `SourceType`; FB sources carry
        // "FB".
        assertEquals("", source.get("SourceType"));
        assertEquals("utm_source=x", source.get("Source"));
        assertEquals("11", source.get("ReferrerClick"));
        assertEquals("22", source.get("AppInstall"));
        assertEquals("true", source.get("InstantLaunch"));
        await(() -> prefs().getBoolean(ZPSTracker.KEY_SOURCE_LOG, false));

        server.requests().clear();
        // With the plain source already confirmed, "organic" and "gg" are expected to send
        // nothing, so the first SOURCE after the clear is the FB one.
        GSNTracker.install("organic");
        GSNTracker.installSource("gg");
        GSNTracker.installSourceFB("fb-ad");
        assertEquals("FB", await(action("SOURCE")).get("SourceType"));
        await(() -> prefs().getBoolean(ZPSTracker.KEY_SOURCE_FB_LOG, false));
        GSNTracker.installSourceFB("fb-again");
        assertEquals(1, settleAndCount(action("SOURCE")));
        // The listener is expected to hear every source, including those not sent.
        assertEquals(List.of("utm_source=x", "organic", "gg", "fb-ad", "fb-again"), heard);
    }

    @Test
    public void loginSendsAccountAndAliveGoesThroughBulk() {
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("42", "google", "open-1", "Ana");
        TrackerLogServer.Request login = await(action("LOGIN"));
        assertEquals("42", login.get("AccountID"));
        assertEquals("google", login.get("AccountType"));
        assertEquals("open-1", login.get("OpenAccount"));
        // In this mode the display name goes in `AccountName`.
        assertEquals("Ana", login.get("AccountName"));
        // ALIVE is expected inside a bulk batch, so each poll idles one 1000 ms interval and then
        // searches the batch JSON text.
        Servers.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            return server.requests().stream().anyMatch(r -> "/BCO/log_bulk.php".equals(r.path)
                    && r.get("BulkJSON").contains("\"ActionType\":\"ALIVE\""));
        });
    }

    @Test
    public void singleLogsCarryTheirOwnFields() {
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("disk");
        GSNTracker.logLoadJSEnd();
        // Values containing "&" check that form encoding keeps them from splitting into extra
        // parameters.
        GSNTracker.logLoginStart("google", "Ana & Bo");
        GSNTracker.logLoginEnd("google", "Ana & Bo", "fail", "E1", "wrong password & retry");
        GSNTracker.logGameStep("battle", "START", "ok", "12", "x");
        GSNTracker.logScreenView("lobby", "");
        GSNTracker.logCustom("buy", "gold=5&gem=1");
        assertEquals("{\"Message\":\"\"}", await(action("LOAD_START")).get("ActionData"));
        // New-version mode is expected to write "SkipUpdate", unlike the "SKIP_UPDATE" of the old
        // direct log.
        assertEquals("{\"Message\":\"SkipUpdate\"}", await(action("LOAD_SUCCESS")).get("ActionData"));
        assertEquals("{\"Message\":\"disk\",\"ErrorCode\":\"\"}", await(action("UPDATE_ERROR")).get("ActionData"));
        assertEquals("/BCO/log_single.php", await(action("LOADJS_END")).path);
        TrackerLogServer.Request loginStart = await(action("LOGIN_START"));
        assertEquals("google", loginStart.get("LoginAccountType"));
        assertEquals("Ana & Bo", loginStart.get("LoginAccountName"));
        TrackerLogServer.Request loginEnd = await(action("LOGIN_END"));
        assertEquals("fail", loginEnd.get("Status"));
        assertEquals("E1", loginEnd.get("ErrorCode"));
        assertEquals("Ana & Bo", loginEnd.get("LoginAccountName"));
        assertEquals("wrong password & retry", loginEnd.get("Message"));
        assertEquals("battle", await(action("GAME_STEP")).get("StepName"));
        // The first screen view has no previous screen, so `LastScreen` is expected to be the
        // default marker.
        assertEquals("SCREEN_DEFAULT", await(action("SCREEN_VIEW")).get("LastScreen"));
        TrackerLogServer.Request custom = await(action("CUSTOM_LOG"));
        assertEquals("buy", custom.get("LogName"));
        assertEquals("gold=5&gem=1", custom.get("ExtraData"));
    }

    @Test
    public void portalGamesQueriesAndClearCache() {
        GSNTracker.installGame("portal7", "pokerx", "3.0", "", "");
        assertEquals("pokerx", await(action("INSTALL")).get("GameName"));
        // In this mode `activeGame` takes only the game name.
        GSNTracker.activeGame("pokerx");
        assertEquals("pokerx", await(action("ACTIVE")).get("GameName"));

        assertTrue(GSNTracker.getDebugInfo().contains("\n- GameName=pokerx"));
        // No referrer was given in this test, so an empty string is expected.
        assertEquals("", GSNTracker.getReferrer());
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", GSNTracker.getAppStoreSource());

        prefs().edit().putBoolean(ZPSTracker.KEY_FIRST_OPEN, false).putBoolean(ZPSTracker.KEY_SOURCE_LOG, true).commit();
        // In this mode `clearCache` is expected to remove both flags with the region set in setUp.
        GSNTracker.clearCache();
        assertFalse(prefs().contains(ZPSTracker.KEY_FIRST_OPEN));
        assertFalse(prefs().contains(ZPSTracker.KEY_SOURCE_LOG));
    }
}
