package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues bulk logs and sends them as one JSON array through GSNTracker.processBulkLog every
 * GSNTracker.TIME_INTERVAL_BULK_LOG ms, and whenever scanLog is called.
 */
public class BulkLogMgr {
    /**
     * One manager per process, made on first getInstance.
     */
    private static BulkLogMgr _inst = null;

    /**
     * Adds may come from any thread; iterating still needs the list's own lock, which scanLog
     * takes.
     */
    private final List<BulkLogObject> queueLog = Collections.synchronizedList(new ArrayList<BulkLogObject>());
    /**
     * Bound to the main looper, so timed scans run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;

    private final Runnable runnableScan = new Runnable() {
        @Override
        public void run() {
            scanLog();
            // Reposts itself, so scans repeat every interval until init removes it.
            handler.postDelayed(this, GSNTracker.TIME_INTERVAL_BULK_LOG);
        }
    };

    public static BulkLogMgr getInstance() {
        if (_inst == null)
            _inst = new BulkLogMgr();
        return _inst;
    }

    /**
     * A later init restarts the timer, so only one runs.
     */
    public void init(Activity activity) {
        this.activity = activity;
        handler.removeCallbacks(runnableScan);
        handler.postDelayed(runnableScan, GSNTracker.TIME_INTERVAL_BULK_LOG);
    }

    public void addLog(String actionType, String userInfo, String portalId, String step, String status,
                       String position, String duration, String data, String time) throws JSONException {
        JSONObject actionData = new JSONObject();
        actionData.put("UserInfo", userInfo);
        actionData.put("PortalID", portalId);
        actionData.put("StepName", step);
        actionData.put("StepStatus", status);
        actionData.put("StartOrEnd", position);
        actionData.put("Duration", duration);
        actionData.put("ExtraData", data);
        actionData.put("Time", time);
        addToQueueLog(new BulkLogObject(actionType, actionData));
    }

    /**
     * log is a JSON object with ActionType and ActionData. A JS_ERROR log passes JSErrorMgr's
     * limits first and is dropped when they are reached.
     */
    public void addCustomLog(String log) throws JSONException {
        JSONObject jsonLog = new JSONObject(log);
        // ActionType is required, and getString throws JSONException without it; missing
        // ActionData becomes "".
        BulkLogObject bulkLog = new BulkLogObject(jsonLog.getString("ActionType"), jsonLog.opt("ActionData"));
        // Only JS_ERROR logs are checked against limits; every other type is always queued.
        if (GSNTracker.LOG_JS_ERROR.equals(bulkLog.getActionType()) && JSErrorMgr.instance().isLimit(bulkLog)) {
            TrackerLog.LogD("JS error log dropped: " + log);
            return;
        }
        addToQueueLog(bulkLog);
    }

    public void addToQueueLog(BulkLogObject log) {
        queueLog.add(log);
    }

    /**
     * Sends every queued log now, in the order queued, and empties the queue.
     */
    public void scanLog() {
        List<String> logs = new ArrayList<>();
        // Copying and clearing under one lock means a log added meanwhile is neither lost nor sent
        // twice.
        synchronized (queueLog) {
            for (BulkLogObject log : queueLog) {
                logs.add(log.generateLog());
            }
            queueLog.clear();
        }
        // An empty queue sends nothing.
        if (logs.isEmpty()) {
            return;
        }
        GSNTracker.processBulkLog("[" + String.join(",", logs) + "]");
    }
}
