/*
 * Static wrappers over android.util.Log: debug, info and error use the tracker tag, while QC
 * writes verbose messages under a separate QC tag.
 */
package com.zaltatia.tracker;

import android.util.Log;

public class TrackerLog {
    public static void LogD(String msg) {
        Log.d(GSNTracker.GSNTRACKER_TAG, msg);
    }

    public static void LogI(String msg) {
        Log.i(GSNTracker.GSNTRACKER_TAG, msg);
    }

    public static void LogE(String msg) {
        Log.e(GSNTracker.GSNTRACKER_TAG, msg);
    }

    public static void QC(String msg) {
        Log.v(GSNTracker.QC_GSN_TAG, msg);
    }
}
