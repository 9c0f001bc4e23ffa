// Stand-in for Firebase Performance Monitoring (a Google service that cannot run here).
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;
    private long startTime;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        Log.i("FirebasePerformance", "trace " + name + " started");
    }

    public void stop() {
        Log.i("FirebasePerformance", "trace " + name + " stopped after " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
