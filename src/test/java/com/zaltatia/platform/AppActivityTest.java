/*
 * The launcher intent is resolved from the manifest and checked to target AppActivity, and that
 * activity is then started through Robolectric's full lifecycle. The test then confirms that the
 * tracker holds that same activity and that an ACTIVE tracking event carrying the app name set
 * just before it reaches the log server.
 */
package com.zaltatia.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.zaltatia.tracker.GSNTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launcherStartsTrackerAndPlugins() {
        Servers.logServer();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("manifest lists a launcher", launch);
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());

        // setup runs create, start and resume, so the plugin and tracker setup in onCreate has
        // finished before the next line.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        assertSame(activity, GSNTracker.getActivity());
        GSNTracker.setAppInfo("game", "1.0");
        GSNTracker.sendTracking();
        // The assertion waits for the ACTIVE request and checks its appname parameter against the
        // value passed to setAppInfo.
        assertEquals("game", Servers.await(Servers.action("ACTIVE")).get("appname"));
    }
}
