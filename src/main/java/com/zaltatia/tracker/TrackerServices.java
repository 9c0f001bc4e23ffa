/*
 * Each execute call runs one GET on a fresh single-thread executor that is shut down right after
 * the task is submitted, so its thread ends when the request finishes. The URL is first rewritten
 * by TrackerUtils.trackerURL, and the whole reply body is read before the connection is
 * disconnected.
 */
package com.zaltatia.tracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET request of one tracker log, off the caller's thread. The reply goes to
 * GSNTracker.onResponseTrackerService, keyed by actionType + uniqueAction; a failed request
 * hands on "".
 */
class TrackerServices {

    public void execute(String url, String actionType) {
        // With an empty suffix the reply is keyed by actionType alone.
        execute(url, actionType, "");
    }

    public void execute(String url, String actionType, String uniqueAction) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String result;
            try {
                result = performHttpGetRequest(url, actionType);
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            // The key joins the two parts with no separator, so actionType "ACTIVE" with
            // uniqueAction "_2" gives "ACTIVE_2"; this runs on the executor's thread.
            GSNTracker.onResponseTrackerService(actionType + uniqueAction, result);
        });
        executorService.shutdown();
    }

    private String performHttpGetRequest(String urlString, String actionType) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlString = TrackerUtils.trackerURL(urlString);
            // actionType appears only in this log line and has no effect on the request itself.
            TrackerLog.LogD("TrackerService GET " + actionType + ":" + urlString);
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            urlConnection.setRequestMethod("GET");
            return TrackerUtils.readReply(urlConnection);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
