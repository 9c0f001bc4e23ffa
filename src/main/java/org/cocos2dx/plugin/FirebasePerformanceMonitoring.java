/*
 * Started traces are kept in a static map keyed by name and guarded by the class lock, so that a
 * stop can find the trace that the matching start created.
 */
package org.cocos2dx.plugin;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import java.util.HashMap;
import java.util.Map;

/**
 * Firebase Performance Monitoring switch and custom code traces, one running trace per key.
 */
public class FirebasePerformanceMonitoring {
    private static final Map<String, Trace> traces = new HashMap<>();

    public static void setFirebasePerformanceMonitoringEnable(boolean enable) {
        FirebasePerformance.getInstance().setPerformanceCollectionEnabled(enable);
    }

    public static synchronized void startCustomCodeTraceForKey(String key) {
        Trace trace = FirebasePerformance.getInstance().newTrace(key);
        // A second start with the same key replaces the map entry, and the next stop then ends
        // only the newest trace.
        traces.put(key, trace);
        trace.start();
    }

    public static synchronized void stopCustomCodeTraceForKey(String key) {
        Trace trace = traces.remove(key);
        // Stopping an unknown or already stopped key does nothing.
        if (trace != null) {
            trace.stop();
        }
    }
}
