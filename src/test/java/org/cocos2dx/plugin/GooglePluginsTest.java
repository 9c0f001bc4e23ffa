/*
 * Loads the Google and Firebase plugins by class name with the activity as Context and checks what
 * they report back to the game. Results are read from logcat through ShadowLog: `logged` polls
 * until enough lines with a prefix have arrived, and `result` strips the "plugin code " prefix to
 * leave the payload. Sign-in is driven by taking the started activity-for-result and feeding it an
 * answer. The asset pack test points AssetPackManager at a temporary folder through a system
 * property, and the Firebase and Crashlytics tests compare the exact lines those libraries log.
 */
package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.zaltatia.platform.AppActivity;

import java.io.File;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.plugin.util.GetTokenTask;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.Servers;

/** The plugins as plugin-x loads them: by class name, with the activity as Context. */
@RunWith(RobolectricTestRunner.class)
public class GooglePluginsTest {
    private AppActivity activity;

    @Before
    public void setUp() {
        // The server is started even though no test here checks its requests, since launching
        // AppActivity can send tracker logs.
        Servers.logServer();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private Object load(String plugin) throws Exception {
        // Mirrors how plugin-x creates plugins: reflection on the single-Context constructor.
        return Class.forName("org.cocos2dx.plugin." + plugin).getConstructor(Context.class).newInstance(activity);
    }

    /** Log lines under tag that start with prefix, once count of them have arrived. */
    private String[] logged(String tag, String prefix, int count) {
        // A one-element array holds the match, because the lambda can only assign into an
        // effectively final holder.
        String[][] found = new String[1][];
        Servers.await(() -> (found[0] = ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith(prefix)).toArray(String[]::new)).length >= count);
        return found[0];
    }

    private String result(String plugin, int code) {
        // Result lines are expected as plugin name, action code and payload separated by spaces,
        // e.g. "UserGoogle <code> {...}".
        String prefix = plugin + " " + code + " ";
        return logged(UserWrapper.TAG, prefix, 1)[0].substring(prefix.length());
    }

    private void signIn(Intent answer, int resultCode) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UserGoogle.RC_SIGN_IN, screen.requestCode);
        // Delivers the answer to the pending request, which makes the plugin finish or fail the
        // login.
        shadowOf(activity).receiveResult(screen.intent, resultCode, answer);
    }

    @Test
    public void googleLoginTokenLogoutAndSilentRefresh() throws Exception {
        UserGoogle google = (UserGoogle) load("UserGoogle");
        assertFalse(google.isLoggedIn());
        google.login();
        signIn(new Intent().putExtra(GoogleSignIn.EXTRA_ID, "1001").putExtra(GoogleSignIn.EXTRA_EMAIL, "ana@example.com"), Activity.RESULT_OK);
        String token = result("UserGoogle", UserWrapper.ACTION_RET_LOGIN_SUCCEED);
        assertTrue(token.startsWith("token-"));
        assertEquals(token, google.getAccessToken());
        assertEquals("1001", google.getUserID());
        assertTrue(google.isLoggedIn());

        UserGoogle again = (UserGoogle) load("UserGoogle");
        // A second plugin instance is expected to pick up the same token without a new sign-in
        // screen.
        Servers.await(() -> token.equals(again.getAccessToken()));

        // Asking for a token for a different account is expected to open a reauthorize screen
        // instead of returning one.
        new GetTokenTask(again, "bob@example.com", "oauth2:profile", false).execute();
        Servers.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(UserGoogle.RC_REAUTHORIZE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        again.logout();
        result("UserGoogle", UserWrapper.ACTION_RET_LOGOUT_SUCCEED);
        assertFalse(again.isLoggedIn());
    }

    @Test
    public void cancelledSignInFails() throws Exception {
        UserGoogle google = (UserGoogle) load("UserGoogle");
        google.login();
        signIn(null, Activity.RESULT_CANCELED);
        // A cancelled sign-in with no data is expected to report this exact error JSON and leave
        // the plugin logged out.
        assertEquals("{\"error\":\"Login failed: 12501\"}", result("UserGoogle", UserWrapper.ACTION_RET_LOGIN_FAILED));
        assertFalse(google.isLoggedIn());
    }

    @Test
    public void assetPacksFetchStateLocationCancelRemove() throws Exception {
        File store = Files.createTempDirectory("store").toFile();
        new File(store, "levels").mkdirs();
        // 1,500 zero bytes give a known size to check against `bytesDownloaded`.
        Files.write(new File(store, "levels/level1.json").toPath(), new byte[1500]);
        System.setProperty(AssetPackManager.STORE_PROPERTY, store.getPath());
        AssetDelivery packs = (AssetDelivery) load("AssetDelivery");
        // Before any fetch the pack has no location, so "" is expected.
        assertEquals("", packs.getPackLocation("levels"));

        packs.fetch("levels");
        assertEquals("levels", new JSONObject(result("AssetDelivery", 1003)).getString("name"));
        // At least three 1005 updates are expected; only the last, the finished state, is checked.
        String[] updates = logged(UserWrapper.TAG, "AssetDelivery 1005 ", 3);
        JSONObject done = new JSONObject(updates[updates.length - 1].substring("AssetDelivery 1005 ".length()));
        assertEquals(4, done.getInt("status"));
        assertEquals(1500, done.getLong("bytesDownloaded"));
        assertEquals(100, done.getInt("transferProgressPercentage"));
        String path = new JSONObject(packs.getPackLocation("levels")).getString("path");
        assertTrue(new File(path, "level1.json").isFile());

        packs.getPackState("levels");
        assertEquals(4, new JSONObject(result("AssetDelivery", 1001)).getInt("status"));
        // `cancel` is expected to return the state JSON directly, and a pack that has already
        // finished keeps status 4.
        assertEquals(4, new JSONObject(packs.cancel("levels")).getInt("status"));
        packs.removePack("levels");
        assertEquals("", packs.getPackLocation("levels"));

        packs.fetch("nope");
        // Fetching a pack absent from the store folder is expected to report an error code and the
        // pack name.
        assertEquals("{\"errorCode\":-2,\"name\":\"nope\"}", result("AssetDelivery", 1004));
        packs.showCellularDataConfirmation();
        assertEquals("{\"resultCode\":-1}", result("AssetDelivery", 1006));
    }

    @Test
    public void firebaseEventsDynamicLinksAndTraces() throws Exception {
        FirebaseAnalytic firebase = (FirebaseAnalytic) load("FirebaseAnalytic");
        // Each value type is expected to keep its Java type, except the nested object, which is
        // passed on as a String.
        firebase.logEvent("{\"name\":\"level_up\",\"params\":{\"s\":\"a\",\"b\":true,\"d\":1.5,\"n\":3,\"o\":{\"k\":1}}}");
        // Invalid JSON is expected to log nothing, hence exactly one `logEvent` line.
        firebase.logEvent("not json");
        String[] events = logged("FirebaseAnalytics", "logEvent", 1);
        assertEquals(1, events.length);
        // The parameters are expected in key order (b, d, n, o, s), not in the order they were
        // given.
        assertEquals("logEvent level_up {b=Boolean:true, d=Double:1.5, n=Long:3, o=String:{\"k\":1}, s=String:a}", events[0]);

        assertTrue(firebase.createDynamicLink("{\"link\":\"https://game.example/invite?u=1\"}"));
        // A second create is expected to return false.
        assertFalse(firebase.createDynamicLink("{\"link\":\"https://game.example/invite?u=2\"}"));
        JSONObject created = new JSONObject(logged(Cocos2dxJavascriptJavaBridge.TAG,
                "fr.firebaseAnalytic.onCreateDynamicLinkResult ", 1)[0].substring(46));
        assertTrue(created.getBoolean("success"));
        assertTrue(created.getString("shortLink").startsWith("https://game.example/"));
        assertEquals("https://game.example/invite?u=1&d=1", created.getString("previewLink"));
        JSONObject polled = new JSONObject(firebase.resultCreateDynamicLink());
        assertFalse(polled.getBoolean("isCreating"));
        assertEquals(created.getString("shortLink"), polled.getString("shortLink"));

        assertEquals("", firebase.getDynamicLink());
        String link = "https://play.example.org/invite?ref=u77&room=5";
        // A view intent carrying the link stands for the app being opened from that link.
        Activity opened = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        FirebaseAnalytic fromLink = new FirebaseAnalytic(opened);
        assertEquals(link, fromLink.getDynamicLink());
        fromLink.resetDynamicLink();
        assertEquals("", fromLink.getDynamicLink());

        firebase.enableFPM();
        firebase.startCustomCodeTraceForKey("load_lobby");
        firebase.stopCustomCodeTraceForKey("load_lobby");
        firebase.disableFPM();
        // Two collection lines are awaited, one each for enable and disable, and the first must be
        // the enable.
        assertEquals("collection enabled true", logged("FirebasePerformance", "collection", 2)[0]);
        assertNotNull(logged("FirebasePerformance", "trace load_lobby stopped", 1)[0]);
    }

    @Test
    public void crashlyticsGetsLogsKeysAndUser() {
        Crashlytics.log("entered shop");
        Crashlytics.setString("screen", "shop");
        Crashlytics.setBool("vip", true);
        Crashlytics.setDouble("gold", 12.5);
        Crashlytics.setInt("level", 7);
        Crashlytics.setUserIdentifier("user-42");
        // An empty prefix matches every line, so all six calls are expected in call order.
        String[] lines = logged("FirebaseCrashlytics", "", 6);
        assertEquals("log entered shop|key screen=shop|key vip=true|key gold=12.5|key level=7|userId user-42",
                String.join("|", lines));
    }
}
