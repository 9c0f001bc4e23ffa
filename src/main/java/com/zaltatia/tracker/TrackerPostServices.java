/*
 * Each execute call creates its own single-thread executor, runs one POST on it and shuts the
 * executor down, so that thread ends once the task is done. Before sending, the URL is rewritten
 * by TrackerUtils.trackerURL, and the body is written as UTF-8 bytes.
 */
package com.zaltatia.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Form-encoded POST of a bulk log, off the caller's thread. The reply goes to
 * GSNTracker.onResponseTrackerPostService; a failed request hands on "".
 */
class TrackerPostServices {

    public void execute(String url, String postDataString) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            String result;
            try {
                result = performHttpPostRequest(url, postDataString);
            } catch (IOException e) {
                e.printStackTrace();
                result = "";
            }
            // The reply is delivered on the executor's thread, not on the caller's.
            GSNTracker.onResponseTrackerPostService(result);
        });
        // shutdown still lets the already submitted request run but refuses new work, so each call
        // uses exactly one short-lived thread.
        executorService.shutdown();
    }

    private String performHttpPostRequest(String urlString, String postDataString) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            urlString = TrackerUtils.trackerURL(urlString);
            TrackerLog.LogD("TrackerService POST " + urlString + " " + postDataString);
            urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The output stream is closed before the reply is read, which completes the request
            // body.
            try (OutputStream os = urlConnection.getOutputStream()) {
                os.write(postDataString.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the reply joins its lines with no separator, and an HTTP error status
            // surfaces as an IOException from getInputStream.
            return TrackerUtils.readReply(urlConnection);
        } finally {
            if (urlConnection != null) {
                // Runs on success and on failure, so the socket is released either way.
                urlConnection.disconnect();
            }
        }
    }
}
