package com.zaltatia.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's launcher activity: starts the plugin framework and the tracker, and hands activity
 * results and lifecycle events to the plugins. The engine draws the game.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        GSNTracker.initTracker(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginWrapper.onResume();
    }

    @Override
    protected void onPause() {
        PluginWrapper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PluginWrapper.onDestroy();
        super.onDestroy();
    }
}
