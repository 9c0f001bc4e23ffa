package com.zaltatia.tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued bulk log: its type, its data (a JSON object or a plain value), the time it was made
 * (ms), how often it was repeated, and when it was last added.
 */
public class BulkLogObject implements Cloneable {
    private final String actionType;
    private final Object actionData;
    private final long actionTime;
    private int count = 0;
    private long lastTimeAdded;

    public BulkLogObject(String actionType, Object actionData) {
        this.actionType = actionType;
        // Null data is stored as "", so generateLog and isDuplicateLog never see null.
        this.actionData = actionData == null ? "" : actionData;
        this.actionTime = System.currentTimeMillis();
        this.lastTimeAdded = actionTime;
    }

    public String getActionType() {
        return actionType;
    }

    /**
     * Duplicates are judged by type and the text of the data, never by time or count.
     */
    public boolean isDuplicateLog(BulkLogObject other) {
        return other != null && actionType.equals(other.actionType)
                && String.valueOf(actionData).equals(String.valueOf(other.actionData));
    }

    public void addCount() {
        count++;
        // Each repeat moves lastTimeAdded; actionTime keeps the first creation time.
        lastTimeAdded = System.currentTimeMillis();
    }

    public void resetCount() {
        count = 0;
    }

    public int getCount() {
        return count;
    }

    public long getLastTimeAdded() {
        return lastTimeAdded;
    }

    @Override
    public BulkLogObject clone() {
        try {
            // Shallow copy: actionData is shared with the clone; count and times are copied.
            return (BulkLogObject) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, as the class implements Cloneable.
            throw new AssertionError(e);
        }
    }

    /**
     * The JSON text of this log, for example
     * {"ActionType":"JS_ERROR","ActionData":{...},"ActionTime":"1700000000000","Count":0}.
     */
    public String generateLog() {
        JSONObject log = new JSONObject();
        try {
            log.put("ActionType", actionType);
            log.put("ActionData", actionData);
            log.put("ActionTime", String.valueOf(actionTime));
            log.put("Count", count);
        } catch (JSONException e) {
            TrackerLog.LogE("generateLog error " + e.getMessage());
        }
        return log.toString();
    }
}
