package com.zaltatia.platform;

import android.content.Intent;

import com.zaltatia.tracker.GSNTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;
import standin.TrackerLogServer;

/**
 * The start (README): launches AppActivity under Robolectric, its host here, with the log-server
 * stand-in running, makes the game's first tracker calls as its JS does, and prints what reached
 * the stand-in. Not part of the test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // Started before the activity is built so the tracker's first requests can reach it.
        TrackerLogServer server = Servers.logServer();
        System.out.println("log server stand-in at " + server.url() + " (tracker.server)");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launch).setup().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString());

        GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM);
        GSNTracker.setAppInfo("tala", "1.0");
        GSNTracker.sendTracking();
        // Waits for INSTALL and then ACTIVE, so both are among requests() before printing.
        Servers.await(Servers.action("INSTALL"));
        Servers.await(Servers.action("ACTIVE"));
        System.out.println("reached the log server:");
        // Prints each request with its method, path, action type, app name and version.
        for (TrackerLogServer.Request request : server.requests()) {
            System.out.println("  " + request.method + " " + request.path + " actiontype=" + request.get("actiontype")
                    + " appname=" + request.get("appname") + " appVersion=" + request.get("appVersion"));
        }
    }
}
