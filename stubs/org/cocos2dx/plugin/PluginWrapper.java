// Stand-in for the Cocos2d-x plugin-x framework (the host, not rebuilt here): keeps the activity's
// plugins as listeners and hands them its results and lifecycle.
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static final List<PluginListener> listeners = new ArrayList<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Context context;

    /** A new host activity starts with no plugins. */
    public static void init(Context activity) {
        context = activity;
        listeners.clear();
    }

    public static void addListener(PluginListener listener) {
        listeners.add(listener);
    }

    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener listener : new ArrayList<>(listeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public static void onResume() {
        for (PluginListener listener : new ArrayList<>(listeners)) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : new ArrayList<>(listeners)) {
            listener.onPause();
        }
    }

    public static void onDestroy() {
        for (PluginListener listener : new ArrayList<>(listeners)) {
            listener.onDestroy();
        }
    }
}
