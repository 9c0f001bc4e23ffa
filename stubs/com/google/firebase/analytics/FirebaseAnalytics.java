// Stand-in for Firebase Analytics (a Google service that cannot run here): events are written to
// the Android log under this class's name.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {
    public static final String TAG = "FirebaseAnalytics";

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<>();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            values.put(key, value == null ? null : value.getClass().getSimpleName() + ":" + value);
        }
        Log.i(TAG, "logEvent " + name + " " + values);
    }
}
