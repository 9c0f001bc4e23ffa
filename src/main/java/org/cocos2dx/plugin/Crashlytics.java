/*
 * Forwards log lines, typed custom keys and the user identifier to the shared FirebaseCrashlytics
 * instance, so they are attached to later crash reports. Each method is a stateless one-line
 * delegate and none of them depends on a call order.
 */
package org.cocos2dx.plugin;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics {
    public static void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public static void setString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * The boxed Boolean and Double parameters are unboxed when they are passed to setCustomKey.
     */
    public static void setBool(String key, Boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public  static void setDouble(String key, Double value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setInt(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setUserIdentifier(String userIdentifier) {
        FirebaseCrashlytics.getInstance().setUserId(userIdentifier);
    }
}
