/*
 * Bridges script calls to Firebase Analytics and Firebase Dynamic Links, and forwards
 * performance-monitoring switches and custom traces to FirebasePerformanceMonitoring. logEvent
 * turns a JSON string into an Analytics event. Short-link creation is asynchronous and allows one
 * request at a time. createDynamicLink starts the request. The completion handler stores the
 * outcome in instance fields and also dispatches it as a custom event on the GL thread.
 * resultCreateDynamicLink lets script code poll that state until resetCreateDynamicLink clears it.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class FirebaseAnalytic {
    private static final String LOG_TAG = "FirebaseAnalytic";
    private static boolean bDebug = true;
    public final int PluginType = 5;

    /**
     * Shared by _createDynamicLink, its completion handler and the result and reset methods:
     * isCreatingDynamicLink blocks a second request, and the other three hold the last outcome.
     */
    private boolean isCreatingDynamicLink = false;
    private boolean isCreateSuccess = false;
    private String shortLink = "";
    private String previewLink = "";

    public Context mContext;

    private FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalytic(Context context) {
        mContext = context;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public String getPluginVersion() {
        return "1.0.0";
    }

    /**
     * Expects {"name":..., "params":{...}}. For example
     * {"name":"level_up","params":{"level":3,"hero":"x"}} logs level as the long 3 and hero as
     * "x". Any parse error is caught and printed, and no event is logged.
     */
    public void logEvent(String param) {
        try {
            Bundle bundle = new Bundle();

            JSONObject jsonParam = new JSONObject(param);
            String nameEvent = jsonParam.getString("name");
            JSONObject jsonParams = jsonParam.getJSONObject("params");

            Iterator<String> keys = jsonParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object data =  jsonParams.get(key);

                if (data instanceof String) {
                    bundle.putString(key, jsonParams.getString(key));
                }
                else if (data instanceof Boolean) {
                    bundle.putBoolean(key, jsonParams.getBoolean(key));
                }
                else if (data instanceof Double) {
                    bundle.putDouble(key, jsonParams.getDouble(key));
                }
                else if (data instanceof Long) {
                    bundle.putLong(key, jsonParams.getLong(key));
                }
                else if (data instanceof Integer) {
                    // Integers are stored as longs, so every whole-number parameter reaches
                    // Analytics with the same type.
                    bundle.putLong(key, jsonParams.getInt(key));
                }
                else if (data instanceof JSONObject) {
                    // A nested object is sent as its JSON text; arrays, nulls and other types
                    // match no branch and are dropped.
                    bundle.putString(key, jsonParams.getJSONObject(key).toString());

                }
            }

            mFirebaseAnalytics.logEvent(nameEvent, bundle);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Static, so every instance reads and clears the same value.
     */
    public static String  dynamicLink = "";
    public String getDynamicLink() {
        Log.i("FDL", "getDynamicLink " + dynamicLink);
        return dynamicLink;
    }

    public void resetDynamicLink() {
        Log.i("FDL", "resetDynamicLink");
        dynamicLink = "";
    }

    /**
     * Returns false when the JSON has no "link" or a request is already running; true only means
     * the request was started.
     */
    public boolean createDynamicLink(String jsonParam) {
        try {
            JSONObject jsonParams = new JSONObject(jsonParam);
            String link = jsonParams.getString("link");
            return  _createDynamicLink(link);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String resultCreateDynamicLink() {

        // Built by concatenation, for example
        // {"isCreating":false,"isSuccess":true,"shortLink":"...","previewLink":"..."}; link text
        // is inserted unescaped.
        String jsonResult = "{\"isCreating\":" + isCreatingDynamicLink + "," +
                      "\"isSuccess\":" + isCreateSuccess + "," +
                      "\"shortLink\":\"" + shortLink + "\"," +
                      "\"previewLink\":\"" + previewLink + "\"}";

        return jsonResult;
    }

    public void resetCreateDynamicLink() {

        isCreatingDynamicLink = false;
        isCreateSuccess = false;
        shortLink = "";
        previewLink = "";
    }

    private  boolean _createDynamicLink(final String link) {
        // Single-request guard; the flag is cleared only in the completion handler, so a second
        // call before that returns false.
        if(isCreatingDynamicLink) {
            return false;
        }
        else {
            isCreatingDynamicLink = true;
            isCreateSuccess = false;
            shortLink = "";
            previewLink = "";
        }

        Log.w(" FirebaseDynamic", "createDynamicLink: " + link);
        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(Uri.parse(link))
                .buildShortDynamicLink()
                .addOnCompleteListener(getActivity(), new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        boolean isSuccess = false;
                        if (task.isSuccessful()) {
                            isSuccess = true;
                            // Short link created
                            shortLink = task.getResult().getShortLink().toString();
                            previewLink = task.getResult().getPreviewLink().toString();
                        } else {
                            Log.w(" FirebaseDynamic", "createDynamicLink:onFailure");
                            shortLink = "";
                            previewLink = "";
                        }


                        // The results are written before the flag is cleared, so a poll that sees
                        // isCreating false also sees the final shortLink and previewLink.
                        isCreatingDynamicLink = false;
                        isCreateSuccess = isSuccess;

                        final String  txt = String.format("{\"success\": %b, \"shortLink\": \"%s\", \"previewLink\": \"%s\"}",
                                isSuccess, shortLink, previewLink);
                        Log.i(" FirebaseDynamic", "createDynamicLink:onSuccess " + shortLink + ", " + previewLink );

                        // The event is sent from the GL thread, where the script bridge is called.
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                Cocos2dxJavascriptJavaBridge.dispatchCustomEvent(
                                        "fr.firebaseAnalytic.onCreateDynamicLinkResult",
                                        txt);
                            }
                        });
                    }
                });

        return true;
    }

    private Activity getActivity() {
        return (Activity) mContext;
    }


    //----------------------------------------------------------
    // FPM
    public  void enableFPM() {
        // These methods pass straight through to the static FirebasePerformanceMonitoring calls.
        FirebasePerformanceMonitoring.setFirebasePerformanceMonitoringEnable(true);
    }

    public void disableFPM() {
        FirebasePerformanceMonitoring.setFirebasePerformanceMonitoringEnable(false);
    }

    public  void startCustomCodeTraceForKey(String key) {
        FirebasePerformanceMonitoring.startCustomCodeTraceForKey(key);
    }

    public  void stopCustomCodeTraceForKey(String key) {
        FirebasePerformanceMonitoring.stopCustomCodeTraceForKey(key);
    }
}
