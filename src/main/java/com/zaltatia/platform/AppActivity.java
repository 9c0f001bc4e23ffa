/*
 * Plugins are set up before the tracker, and the launch intent's Firebase dynamic link is then
 * resolved in the background and stored in a static field of FirebaseAnalytic for later reads.
 * Resume reaches the plugins after the framework's own handling, while pause and destroy reach
 * them before it, so plugins run against a live activity on both edges.
 */
package com.zaltatia.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.plugin.FirebaseAnalytic;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * The game's launcher activity: starts the plugin framework and the tracker, hands activity
 * results and lifecycle events to the plugins, and the dynamic link it was opened with to
 * FirebaseAnalytic. The engine draws the game.
 */
public class AppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PluginWrapper.init(this);
        GSNTracker.initTracker(this);
        // The listener is bound to this activity, so it is dropped if the activity stops before
        // the link resolves; a launch without a link yields null data or a null link, which leaves
        // dynamicLink as it was.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData data) {
                        if (data != null && data.getLink() != null) {
                            FirebaseAnalytic.dynamicLink = data.getLink().toString();
                        }
                    }
                });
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
        // Plugins pause before the framework's onPause, the reverse of the order in onResume.
        PluginWrapper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Plugins are torn down while the activity is still intact, before super.onDestroy.
        PluginWrapper.onDestroy();
        super.onDestroy();
    }
}
