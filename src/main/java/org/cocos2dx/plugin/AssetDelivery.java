/*
 * Wraps the Play Asset Delivery AssetPackManager so the game can query, download, cancel and
 * remove asset packs by name. getPackLocation and cancel return a JSON string directly.
 * getPackState, fetch and showCellularDataConfirmation answer later through dispatchEvent as an
 * integer code plus a JSON string. Every pack state change reported to the registered listener
 * also arrives through dispatchEvent. The private ToString helpers build all these strings, and
 * they return an empty string when a pack has no location or state.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetDelivery implements AssetPackStateUpdateListener {

    /**
     * Event codes passed to dispatchEvent, which tell the receiver which kind of JSON payload
     * follows: a state, an error object or a cellular-confirmation result.
     */
    private final static int FETCH_FAIL = 1004;
    private final static int FETCH_SUCCESS = 1003;
    private final static int GET_STATE_FAIL = 1002;
    private final static int GET_STATE_SUCCESS = 1001;
    private final static int UPDATE_STATE = 1005;

    private final static int CELLULAR_CONFIRMATION = 1006;
    private final static String LOG_TAG = "CocosAssetDelivery";
    private static boolean bDebug = true;
    public final int PluginType = 5;

    private AssetPackManager assetPackManager;

    /**
     * Holds this instance and is passed as the source of every dispatched event.
     */
    private Object mAdapter = null;
    public Context mContext;

    public AssetDelivery (Context context) {
        // The cast means the context must be an Activity, otherwise construction fails with a
        // ClassCastException; showCellularDataConfirmation later relies on it being one.
        mContext = (Activity) context;
        assetPackManager = AssetPackManagerFactory.getInstance(mContext);

        // Registering here means every download progress or status change for any pack is
        // forwarded as UPDATE_STATE through onStateUpdate, in addition to the one-off fetch
        // result.
        assetPackManager.registerListener(this);
        mAdapter = this;
    }

    public static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * Get location info about a pack that's available on the device.
     *
     * @param assetPackName
     */
    public String getPackLocation(String assetPackName) {
        // Synchronous: returns "" when the pack is not on the device (null location), otherwise
        // JSON with assetsPath, path and packStorageMethod.
        AssetPackLocation ls = assetPackManager.getPackLocation(assetPackName);
        return assetPackLocationToString(ls);
    }

    /**
     * Allows querying the state of requested packs. It only considers packs that were
     * requested by the calling module and, if specified, by the current session.
     *
     * @param name
     */
    public void getPackState(final String name) {
        // The query runs asynchronously; the answer comes back as GET_STATE_SUCCESS with the
        // pack's state JSON, or "" if the result has no entry for this name.
        Task<AssetPackStates> task = assetPackManager
                .getPackStates(Collections.singletonList(name));
        task.addOnSuccessListener(new OnSuccessListener<AssetPackStates>() {
            @Override
            public void onSuccess(AssetPackStates assetPackStates) {
                AssetPackState ps = assetPackStates.packStates().get(name);
                dispatchEvent(GET_STATE_SUCCESS, assetPackStateToString(ps));
            }
        }).addOnFailureListener(new OnFailureListener () {
            @Override
            public void onFailure(Exception e) {
                Log.d(LOG_TAG, "getPackState: " + e.getMessage());
                // Fallback code used when the failure is not an AssetPackException; the failure
                // payload looks like {"errorCode":-1000,"name":"packA"}.
                int errorCode = -1000;
                if (e instanceof AssetPackException) {
                    AssetPackException asset = (AssetPackException) e;
                    if (asset != null) {
                        errorCode = asset.getErrorCode();
                    }
                }
                dispatchEvent(GET_STATE_FAIL, errorCodeToString(name, errorCode));
            }
        });
    }

    /**
     * Requests packs so that they are downloaded to the device.
     *
     * @param name
     */
    public void fetch(final String name) {

        // Starts the download and reports the initial state as FETCH_SUCCESS; progress after that
        // arrives separately through onStateUpdate as UPDATE_STATE.
        Task<AssetPackStates>  task = assetPackManager.fetch(Collections.singletonList(name));

        task.addOnSuccessListener(new OnSuccessListener<AssetPackStates>() {
            @Override
            public void onSuccess(AssetPackStates assetPackStates) {
                AssetPackState ps = assetPackStates.packStates().get(name);
                dispatchEvent(FETCH_SUCCESS, assetPackStateToString(ps));
            }
        }).addOnFailureListener(new OnFailureListener () {
            @Override
            public void onFailure(Exception e) {
                Log.d(LOG_TAG, "fetch: " + e.getMessage());
                int errorCode = -1000;
                if (e instanceof AssetPackException) {
                    AssetPackException asset = (AssetPackException) e;
                    if (asset != null) {
                        errorCode = asset.getErrorCode();
                    }
                }
                dispatchEvent(FETCH_FAIL, errorCodeToString(name, errorCode));
            }
        });

    }

    /**
     *  User consent for cellular data usage can sometimes be required to proceed with a download
     */
    public void showCellularDataConfirmation() {
        // Showing the confirmation dialog needs the UI thread, so the request is posted there.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                assetPackManager
                        .showCellularDataConfirmation((Activity) mContext)
                        .addOnSuccessListener(new OnSuccessListener<Integer>() {
                            @Override
                            public void onSuccess(Integer result) {
                                // The dialog's result code is wrapped as {"resultCode":n}; only a
                                // success listener is attached, so a failed task dispatches no
                                // event.
                                JSONObject jsonObject = new JSONObject();
                                try {
                                    jsonObject.put("resultCode", result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dispatchEvent(CELLULAR_CONFIRMATION, jsonObject.toString());
                            }
                        });
            }
        });
    }

    /**
     * Cancel pack download request.
     *
     * @param name
     */
    public String cancel(String name) {
        // Blocks until the manager returns the resulting states, so the caller gets the pack's
        // state JSON, or "", as the return value.
        AssetPackStates assetPackStates =
                assetPackManager.cancel(Collections.singletonList(name));
        AssetPackState ps = assetPackStates.packStates().get(name);
        return assetPackStateToString(ps);
    }

    /**
     * Removes delivered and downloaded packs.
     *
     * @param name
     */
    public void removePack(String name) {
        // The returned task is not observed, so completion of the removal is not reported as an
        // event.
        assetPackManager.removePack(name);
    }

    @Override
    public void onStateUpdate(AssetPackState assetPackState) {
        dispatchEvent(UPDATE_STATE, assetPackStateToString(assetPackState));
    }

    //---------------------------------------------
    //emit back to cocos
    //---------------------------------------------
    private void dispatchEvent(int code, String data) {
        // Every result leaves this class here, tagged with mAdapter as its source.
        UserWrapper.onActionResult(mAdapter, code, data);
    }

    private JSONObject assetPackLocationToJSON(AssetPackLocation ls) {
        JSONObject jsonObject = new JSONObject();
        try {
            //assetsPath
            String assetsPath  = ls.assetsPath();
            // A null assetsPath is written as "" so the JSON key is always present.
            if(assetsPath == null) assetsPath = "";
            jsonObject.put("assetsPath", assetsPath);

            jsonObject.put("path", ls.path());

            //packStorageMethod
            jsonObject.put("packStorageMethod", ls.packStorageMethod());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private String assetPackLocationToString(AssetPackLocation ls){
        if(ls == null) return "";
        JSONObject jsonObject = assetPackLocationToJSON(ls);
        return jsonObject.toString();
    }

    private JSONObject assetPackStateToJSON(AssetPackState ps) {
        JSONObject jsonObject = new JSONObject();
        try {
            //bytesDownloaded
            jsonObject.put("bytesDownloaded", ps.bytesDownloaded());
            //errorCode
            jsonObject.put("errorCode", ps.errorCode());

            //name
            jsonObject.put("name", ps.name());

            //status
            jsonObject.put("status", ps.status());

            //totalBytesToDownload
            jsonObject.put("totalBytesToDownload", ps.totalBytesToDownload());

            //transferProgressPercentage
            jsonObject.put("transferProgressPercentage", ps.transferProgressPercentage());



        }catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private String assetPackStateToString(AssetPackState ps) {
        if(ps == null) return "";
        JSONObject jsonObject = assetPackStateToJSON(ps);
        return jsonObject.toString();
    }

    /**
     * Builds the failure payload, for example errorCode 3 and name "packA" give
     * {"errorCode":3,"name":"packA"}.
     */
    private String errorCodeToString(String packName, int errorCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            //errorCode
            jsonObject.put("errorCode", errorCode);
            jsonObject.put("name", packName);

        }catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }
}
