package com.zaltatia.tracker;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class TrackerUtils {
    /**
     * System property naming the log server that every tracker request goes to instead of the
     * host in its URL, for example "http://127.0.0.1:8765". Unset, URLs are used as they are.
     */
    public static final String SERVER_PROPERTY = "tracker.server";

    public static boolean isVPNConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            // No active network, or no capabilities for it, counts as no VPN.
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Exception e) {
            TrackerLog.LogD("isVPNConnected error " + e.getMessage());
            return false;
        }
    }

    /**
     * Replaces the scheme and host of url with the tracker.server setting, keeping the path and
     * query; characters that a URL may not hold raw are percent-encoded, as the device's HTTP
     * stack does. A url without a host (a bare path) keeps all of it.
     */
    static String trackerURL(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int hostStart = url.indexOf("://");
        // A bare path has no "://" and is kept whole; a host with no path gives -1, so only the
        // server remains.
        int pathStart = hostStart < 0 ? 0 : url.indexOf('/', hostStart + 3);
        StringBuilder result = new StringBuilder(server.replaceAll("/+$", ""));
        for (byte b : (pathStart < 0 ? "" : url.substring(pathStart)).getBytes(StandardCharsets.UTF_8)) {
            // Unsigned, so UTF-8 bytes above 127 encode as %C3 and the like rather than negative
            // values.
            int c = b & 0xFF;
            // Space, controls, non-ASCII and "<>\^`{|} become %XX: "a b" gives "a%20b", "é" gives
            // "%C3%A9". "%" is kept, so existing escapes pass through.
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                result.append((char) c);
            } else {
                result.append(String.format("%%%02X", c));
            }
        }
        return result.toString();
    }

    static String readReply(HttpURLConnection urlConnection) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
            StringBuilder result = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line reply comes back joined without them.
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
            return result.toString();
        }
    }
}
