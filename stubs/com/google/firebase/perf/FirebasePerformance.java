// Stand-in for Firebase Performance Monitoring (a Google service that cannot run here): what it
// is given is written to the Android log under this class's name.
package com.google.firebase.perf;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {
    public static final String TAG = "FirebasePerformance";
    private static final FirebasePerformance instance = new FirebasePerformance();

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        Log.i(TAG, "collection enabled " + enable);
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }
}
