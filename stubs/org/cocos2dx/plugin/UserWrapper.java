// Stand-in for the Cocos2d-x plugin-x framework (the host, not rebuilt here): a plugin's result,
// which would reach the game's JS, is written to the Android log under this class's name.
package org.cocos2dx.plugin;

import android.util.Log;

public class UserWrapper {
    public static final String TAG = "UserWrapper";

    public static final int ACTION_RET_LOGIN_SUCCEED = 0;
    public static final int ACTION_RET_LOGIN_FAILED = 1;
    public static final int ACTION_RET_LOGOUT_SUCCEED = 2;

    public static void onActionResult(Object adapter, int ret, String msg) {
        Log.i(TAG, adapter.getClass().getSimpleName() + " " + ret + " " + msg);
    }
}
