// Stand-in for the Cocos2d-x engine's JS bridge (the host, not rebuilt here): an event that would
// reach the game's JS is written to the Android log under this class's name.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void dispatchCustomEvent(String eventName, String arg) {
        Log.i(TAG, eventName + " " + arg);
    }
}
