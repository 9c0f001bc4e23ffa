/*
 * The constructor opens an asynchronous connection to the Play install referrer service, and the
 * service answers through onInstallReferrerSetupFinished. On an OK answer the details are read,
 * the referrer string and success flag are recorded, and the referrer is passed with the click
 * time, install-begin time and instant flag to GSNTracker.install before the connection is ended.
 * Callers can later poll the flag, read the raw referrer, or pull single query parameters out of
 * it.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.Uri;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

/**
 * Reads the Play Store install referrer once and hands it to GSNTracker.install as the install
 * source. Failures are only logged.
 */
public class GSNInstallReferrer implements InstallReferrerStateListener {
    private final InstallReferrerClient referrerClient;
    private boolean isGetReferrerSuccess = false;
    private String referrer = "";

    public GSNInstallReferrer(Context context) {
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        try {
            // The result arrives on the listener; if this call throws, the referrer stays "" and
            // the success flag stays false.
            referrerClient.startConnection(this);
        } catch (Exception e) {
            TrackerLog.LogE("InstallReferrer connection error " + e.getMessage());
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Any non-OK code, such as an unavailable service or an unsupported feature, is only
        // logged, and the connection is left as it is.
        if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) {
            TrackerLog.LogD("InstallReferrer response " + responseCode);
            return;
        }
        try {
            ReferrerDetails details = referrerClient.getInstallReferrer();
            referrer = details.getInstallReferrer();
            isGetReferrerSuccess = true;
            TrackerLog.LogD("InstallReferrer " + referrer);
            // Both timestamps are seconds since the epoch passed as decimal strings, and the
            // instant flag becomes "true" or "false".
            GSNTracker.install(referrer, String.valueOf(details.getReferrerClickTimestampSeconds()),
                    String.valueOf(details.getInstallBeginTimestampSeconds()),
                    String.valueOf(details.getGooglePlayInstantParam()));
        } catch (Exception e) {
            TrackerLog.LogE("InstallReferrer error " + e.getMessage());
        } finally {
            // Ends the connection after this single read, whether the read succeeded or threw.
            referrerClient.endConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        TrackerLog.LogD("InstallReferrer service disconnected");
    }

    public boolean isGetReferrerSuccess() {
        return isGetReferrerSuccess;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * The decoded value of key in the referrer's query string, or "".
     */
    public String getKeyReferrerParam(String key) {
        // The "?" prefix makes the raw referrer parse as a query string: referrer
        // "utm_source=fb&utm_medium=ad" with key "utm_source" gives "fb", and an absent key gives
        // "".
        String value = Uri.parse("?" + referrer).getQueryParameter(key);
        return value == null ? "" : value;
    }
}
