/*
 * Collects device, app and account details once at start-up, then reports tracking events by
 * building signed query-string URLs and handing them, on the UI thread, to TrackerServices; bulk
 * logs go instead as a signed form body to TrackerPostServices. One static instance, created by
 * initTracker, backs the static entry points, and once setNewVersion has been called most of them
 * forward to ZPSTracker instead. Install and source reports form a handshake with the server:
 * onResponseService reads the "Result" of a reply and, when it is 1, updates flags in the
 * activity's preferences, so an unconfirmed report is sent again on later launches. A login reply
 * starts a repeating alive report. Each report rewrites the shared actionTime, actionType and
 * signature fields in that order, because the MD5 signature is derived from the first two.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both the static API called by the app and the per-instance state behind it. Every instance
 * method reads fields filled by initApp, setAppInfo and login, so a report built before those
 * calls carries their empty defaults from clear().
 */
public class GSNTracker {

    /**
     * SDK_VERSION is the tag for Log.e calls below. SDK_VERSION_SHORT goes out as the SDKVersion
     * parameter of every URL and bulk body this class builds.
     */
    public static final String SDK_VERSION = "GSNTracker 3.9.8";
    public static final String SDK_VERSION_SHORT = "3.9.8";
    public static final String GSNTRACKER_TAG = "GSNTracker";
    public static final String QC_GSN_TAG = "qcgsn";

    /**
     * Region codes accepted by changeLocalURL. Each selects one set of the four endpoint URLs
     * below, and only LOCAL_TEST also turns on _testSDK.
     */
    public static final int LOCAL_TEST = 0;
    public static final int LOCAL_VIETNAM = 1;
    public static final int LOCAL_SEA = 2;
    public static final int LOCAL_INDIA = 3;
    public static final int LOCAL_BRAZIL = 4;

    /**
     * Action types for debug and direct logs. Each send method writes one into actionType before
     * signing, so the value becomes part of both the actiontype parameter and the signature input.
     */
    public static final String LOG_CUSTOM = "CUSTOM_LOG";
    public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
    public static final String LOG_GAME_STEP = "GAME_STEP";
    public static final String LOG_JS_ERROR = "JS_ERROR";
    public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";
    public static final String LOG_LOAD_START = "LOAD_START";
    public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
    public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";

    /**
     * SOURCE_FACEBOOK is also appended to ACTION_SOURCE to form the "SOURCEFB" type that
     * onResponseService matches for Facebook source replies.
     */
    public static final String SOURCE_FACEBOOK = "FB";
    public static final String SOURCE_GOOGLE = "GG";

    public static final String ACTION_STEP_START = "STEP_START";
    public static final String ACTION_STEP_PORTAL = "STEP_PORTALLISTGAME";

    public static final int TIME_INTERVAL_BULK_LOG = 200;

    /**
     * URL-encoded JSON describing the install source. It is sent as the sourceinfo parameter and
     * persisted under KEY_SOURCE until the server confirms it.
     */
    protected String sourceInfo;
    /**
     * Facebook counterpart of sourceInfo, kept apart with its own preference keys so both sources
     * can be pending at once.
     */
    protected String sourceInfoFB;
    /**
     * URL-encoded JSON account description written by login and sent as the accountinfo parameter
     * of the login report.
     */
    protected String accountInfo;
    protected String partnerId;
    protected String appName;
    protected String appOS;
    protected String appVersion;
    /**
     * Holds the URL-encoded ANDROID_ID, or "uniqueId_error" when it could not be read. It is part
     * of most signature inputs.
     */
    protected String uniqueId;
    /**
     * URL-encoded advertising ID. It stays "" until the background lookup started by getAAID
     * finishes, so reports built before then carry an empty value and an empty suffix in the bulk
     * signature.
     */
    protected String AAIDorIDFV;
    /**
     * Installer package name from getAppStoreInfo, or one of its marker strings such as "empty-0",
     * stored URL-encoded.
     */
    protected String appStoreSource;
    protected String networkOperator;
    protected String networkName;
    /**
     * zName is stored URL-encoded by login and copied unchanged into the ZingName parameter of the
     * alive URL. zId is stored exactly as passed.
     */
    protected String zName;
    protected String zId;
    /**
     * "1" when TrackerUtils reports a VPN connection during initApp, else "0". It is not refreshed
     * later in the session.
     */
    protected String useVPN = "0";

    /**
     * Scratch state shared by every report. actionTime and actionType are set first, then a
     * signature method reads them and writes signature, so two reports built at once on different
     * threads can mix these values.
     */
    protected String signature;
    protected String actionTime;
    protected String actionType;
    /**
     * Set once in initApp to the start time in milliseconds and sent unchanged with every report
     * of the session.
     */
    protected String sessionStartTime;

    /**
     * deviceInfo is the URL-encoded JSON of IP, model, device id, an empty MAC and OS version. The
     * other fields here hold URL-encoded copies of the same raw values.
     */
    protected String deviceInfo;
    protected String osVersion;
    protected String deviceModel;
    protected String deviceIP;
    protected String packageName;

    /**
     * Endpoints for query reports, debug logs, direct logs and bulk posts. clear() sets them to
     * the Vietnam set, and changeLocalURL replaces all four together.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;
    protected String urlBulkLog;

    protected Context _context;
    protected Activity _activity;
    /**
     * Delay in milliseconds between alive reports. The alive runnable reads it each time it
     * reposts itself, so a change applies from the next scheduled report.
     */
    protected int _timeAliveInterval;
    protected Handler _handlerAlive;
    /**
     * True when loadCache found a stored source, which makes sendTracking try the source report
     * again.
     */
    protected boolean _isCacheSource;
    protected boolean _isEnableAliveLog;
    /**
     * Stops startLogAlive from creating a second repeating alive loop when several login replies
     * arrive.
     */
    protected boolean _isStartAliveLog;
    protected Runnable _runnableAlive;
    /**
     * True only after changeLocalURL(LOCAL_TEST). clearCache does nothing while it is false.
     */
    protected boolean _testSDK;
    /**
     * Gates the debug and direct log family only. Install, source, login, active, alive and bulk
     * reports ignore it.
     */
    protected boolean isEnableLog;

    /**
     * Previous screen name and the time it was logged. sendLogScreenView uses them to report which
     * screen came before and how long it was shown.
     */
    protected String lastScreenView = "";
    protected long lastTimeScreenView = 0;

    protected String nativeVersion;
    protected String jsVersion;

    private IGSNListener listener;
    private GSNInstallReferrer _installReferrer;

    protected static final String APP_OS = "Android";

    /**
     * Preference keys. KEY_SOURCE and KEY_SOURCE_FB hold a pending source, the *_LOG keys mark a
     * source the server has confirmed, KEY_FIRST_OPEN stays absent until the install is confirmed,
     * and KEY_SAVE_AAID caches the raw advertising ID.
     */
    protected static final String KEY_SOURCE = "gsn_tracker_source_download";
    protected static final String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
    protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
    protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
    protected static final String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
    protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";

    /**
     * Raw CR, LF and "|", then their percent-encoded forms: "%5Cr" and "%5Cn" are a backslash
     * followed by r or n, and "%7C" is "|". filterString removes each from values before they are
     * URL-encoded.
     */
    protected static final String[] FILTER_STRING = new String[]
            {"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};
    protected static final String FILTER_REPLACE = "";
    /**
     * Length of the tail kept from actionTime and from the advertising ID when building
     * signatures.
     */
    protected static final int LENGTH_SIGNATURE_SPLIT = 6;

    /**
     * Query endpoints end with "?" so the generate methods can append "partnerid=..." directly.
     * The product bulk endpoints have no "?" because the bulk parameters are handed separately to
     * TrackerPostServices.
     */
    protected static final String URL_TEST = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_TEST = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
    protected static final String URL_BULK_LOG_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";

    protected static final String URL_PRODUCT = "https://data-vn.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DIRECT_PRODUCT = "https://data-vn.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DEBUG_PRODUCT = "https://data-vn.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_BULK_LOG_PRODUCT = "https://data-vn.tracker.example/ClientZP/log_bulk.php";

    protected static final String URL_SEA = "https://data-sea.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DIRECT_SEA = "https://data-sea.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DEBUG_SEA = "https://data-sea.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_BULK_LOG_SEA = "https://data-sea.tracker.example/ClientZP/log_bulk.php";

    protected static final String URL_INDIA = "https://data-in.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DIRECT_INDIA = "https://data-in.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DEBUG_INDIA = "https://data-in.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_BULK_LOG_INDIA = "https://data-in.tracker.example/ClientZP/log_bulk.php";

    protected static final String URL_BRAZIL = "https://data-br.tracker.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DIRECT_BRAZIL = "https://data-br.tracker.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DEBUG_BRAZIL = "https://data-br.tracker.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_BULK_LOG_BRAZIL = "https://data-br.tracker.example/ClientZP/log_bulk.php";

    /**
     * Each ACTION_* value is both the actiontype parameter and the type passed to TrackerServices,
     * and onResponseService compares it without case to decide what a reply confirms.
     */
    private static final String ACTION_LOGIN = "LOGIN";
    private static final String ACTION_INSTALL = "INSTALL";
    private static final String ACTION_SOURCE = "SOURCE";
    private static final String ACTION_ALIVE = "ALIVE";
    private static final String ACTION_ACTIVE_APP = "ACTIVE";

    protected static final String DEFAULT_PARTNER = "GSN";
    /**
     * Alive delays in milliseconds: 120000 and 30000. clear() starts every instance with the 30000
     * value.
     */
    private static final int TIME_REPEAT_LOG_ALIVE_LONG = 2 * 60 * 1000;
    private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30 * 1000;

    /**
     * Created by initTracker. Static methods that touch it before then hit a null reference; most
     * catch the NullPointerException and log it, while the getters, activeGame, installGame and
     * clearCache let it through.
     */
    private static GSNTracker _inst;

    /**
     * Once true it stays true, since nothing here sets it back. From then on most static methods
     * forward to ZPSTracker or return early, and the instance is never used.
     */
    public static boolean IS_NEW_VERSION = false;

    /**
     * clear() fills every default, so a fresh instance already points at the Vietnam endpoints and
     * has logging and alive reports enabled.
     */
    public GSNTracker() {
        clear();
    }

    public static void setNewVersion() {
        IS_NEW_VERSION = true;
    }

    public static boolean isNewVersion() {
        return IS_NEW_VERSION;
    }

    /**
     * Initializes the tracker for the given activity
     *
     * @param activity is activity of application
     */

    public static void initTracker(Activity activity) {
        // setNewVersion must come before this call for the app to use ZPSTracker. Otherwise a
        // GSNTracker instance is built and later calls are served by it.
        if(isNewVersion()) {
            ZPSTracker.initTracker(activity);
            return;
        }

        try {
            TrackerLog.LogI("initTracker " + SDK_VERSION_SHORT);
            // _inst is assigned before initApp runs, so if initApp throws part-way, the instance
            // stays in place with only some fields filled and the error is only logged. The order
            // matters: initApp sets _activity and _context, which initInstallReferrer and
            // loadCache both read.
            _inst = new GSNTracker();
            _inst.initApp(activity);
            // Init link referrer
            _inst.initInstallReferrer();
            _inst.loadCache();
            // init BulkLogMgr
            BulkLogMgr.getInstance().init(activity);
            TrackerLog.LogI("initTracker success");
        } catch (Exception e) {
            TrackerLog.LogI("initTracker error " + e.getMessage());
        }
    }

    /**
     * change tracking server URLs
     * @param value 0: TEST, 1: VIETNAM, 2: SEA, 3: INDIA, 4: BRAZIL
     */

    public static void changeLocalURL(int value) {
        if(isNewVersion()) {
            ZPSTracker.setLocation(value);
            return;
        }

        try {
            boolean isTest = false;
            // Each case replaces all four endpoints together. A value outside 0 to 4 matches no
            // case, leaves the URLs as they were and still sets _testSDK to false.
            switch (value) {
                case LOCAL_TEST:
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog = URL_DEBUG_TEST;
                    _inst.urlDirect = URL_DIRECT_TEST;
                    _inst.urlBulkLog = URL_BULK_LOG_TEST;
                    isTest = true;
                    break;
                case LOCAL_VIETNAM:
                    _inst.urlRequest = URL_PRODUCT;
                    _inst.urlLog = URL_DEBUG_PRODUCT;
                    _inst.urlDirect = URL_DIRECT_PRODUCT;
                    _inst.urlBulkLog = URL_BULK_LOG_PRODUCT;
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = URL_SEA;
                    _inst.urlLog = URL_DEBUG_SEA;
                    _inst.urlDirect = URL_DIRECT_SEA;
                    _inst.urlBulkLog = URL_BULK_LOG_SEA;
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = URL_INDIA;
                    _inst.urlLog = URL_DEBUG_INDIA;
                    _inst.urlDirect = URL_DIRECT_INDIA;
                    _inst.urlBulkLog = URL_BULK_LOG_INDIA;
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = URL_BRAZIL;
                    _inst.urlLog = URL_DEBUG_BRAZIL;
                    _inst.urlDirect = URL_DIRECT_BRAZIL;
                    _inst.urlBulkLog = URL_BULK_LOG_BRAZIL;
                    break;
            }
            _inst._testSDK = isTest;
            TrackerLog.LogD("changeLocalURL " + value + " : " + _inst.urlRequest);
        } catch (Exception ignored) {
            TrackerLog.LogD("changeLocalURL Error");
        }
    }

    /**
     * set Time Alive Interval repeat log alive
     * @param interval in milliseconds, default 30000
     */

    public static void setTimeAliveInterval(int interval) {
        if(isNewVersion()) {
            ZPSTracker.setTimeAliveInterval(interval);
            return;
        }

        try {
            // No range check is made: the value goes straight into the postDelayed delay used by
            // the alive loop.
            _inst._timeAliveInterval = interval;
            TrackerLog.LogD("setTimeAliveInterval " + _inst._timeAliveInterval);
        } catch (Exception ignored) {
            TrackerLog.LogD("setTimeAliveInterval Error");
        }
    }


    /**
     * enable log
     * @param enableLog default TRUE
     */

    public static void setEnableLog(boolean enableLog) {
        if(isNewVersion()) {
            return;
        }

        try {
            // Only affects the debug and direct log family. It has no effect in the new-version
            // path, which returns above.
            _inst.isEnableLog = enableLog;
            TrackerLog.LogD("setEnableLog " + _inst.isEnableLog);
        } catch (Exception e) {
            TrackerLog.LogD("setEnableLog Error");
        }
    }

    /**
     * set listener get Source of App
     */
    public static void setListener(IGSNListener listener) {
        if(isNewVersion()) {
            ZPSTracker.setListener(listener);
            return;
        }

        try {
            _inst.listener = listener;
        } catch (Exception ignored) {
            TrackerLog.LogD("setListener Error");
        }
    }

    /**
     * set Partner ID
     */
    public static void setPartnerID(String partnerID) {
        if(isNewVersion()) {
            // Only the partner argument carries data here. The empty strings fill the game id and
            // version slots of setGameInfo.
            ZPSTracker.setGameInfo("", partnerID, "");
            return;
        }

        try {
            _inst.partnerId = partnerID;
        } catch (Exception ignored) {
            TrackerLog.LogD("setPartnerId Error");
        }
    }

    /**
     * set info of App
     *
     * @param gameId  : id of app
     * @param gameVer : version of game
     */
    public static void setAppInfo(String gameId, String gameVer) {
        if(isNewVersion()) {
            ZPSTracker.setGameInfo(gameId, "", gameVer);
            return;
        }

        try {
            // BulkLogMgr.scanLog runs before the new app name is stored. appOS becomes "Android"
            // only here, so reports sent before setAppInfo carry an empty appOS.
            BulkLogMgr.getInstance().scanLog();
            _inst.appName = gameId;
            _inst.appVersion = gameVer;
            _inst.appOS = APP_OS;
        } catch (Exception ignored) {
            TrackerLog.LogD("setAppInfo Error");
        }
    }

    /**
     * Has an effect only in the new-version path. The GSNTracker path keeps no portal data.
     */
    public static void setPortalInfo(String portalId, String portalVersion) {
        if(isNewVersion()) {
            ZPSTracker.setPortalInfo(portalId, portalVersion);
        }
    }

    /**
     * set info of Native Version
     *
     * @param version : build number of app
     */
    public static void setNativeVersion(String version) {
        if(isNewVersion()) {
            ZPSTracker.setNativeVersion(version);
            return;
        }

        try {
            _inst.nativeVersion = version;
        } catch (Exception e) {
            TrackerLog.LogD("setNativeVersion error ");
        }
    }

    /**
     * set info of JS Version
     *
     * @param version : version of JS
     */
    public static void setJSVersion(String version) {
        if(isNewVersion()) {
            ZPSTracker.setJSVersion(version);
            return;
        }

        try {
            _inst.jsVersion = version;
        } catch (Exception e) {
            TrackerLog.LogD("setJSVersion error ");
        }
    }

    public static void setCountryCode(String countryCode) {
        if(isNewVersion()) {
            ZPSTracker.setCountryCode(countryCode);
        }
    }

    /**
     * set enable log alive
     * @param isEnable default TRUE
     */

    public static void setEnableAlive(boolean isEnable) {
        if(isNewVersion()) {
            return;
        }

        try {
            _inst._isEnableAliveLog = isEnable;
            TrackerLog.LogD("setEnableAlive " + _inst._isEnableAliveLog);
        } catch (Exception ignored) {
            TrackerLog.LogD("setEnableAlive Error");
        }
    }

    /**
     * send message to Tracker
     */

    public static void sendTracking() {
        if(isNewVersion()) {
            ZPSTracker.sendTracking();
            return;
        }

        try {
            // Sends the install report on first open, then the active report. A source stored by
            // an earlier launch that was never confirmed is then sent again.
            _inst.sendLogOpenApp();
            if (_inst._isCacheSource) {
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            TrackerLog.LogD("SendTracking Error " + e.getMessage());
        }
    }

    public static Activity getActivity() {
        if(isNewVersion()) {
            return ZPSTracker.getActivity();
        }

        // Returns the activity stored by initApp. There is no try here, so this throws before
        // initTracker has run.
        return _inst.getCurrentActivity();
    }

    /**
     * Send info of player login game
     *
     * @param zId store account ID to Tracker
     * @param AccountType store type of Account Login to Tracker
     * @param openAccount store Account login to Tracker
     * @param zName store account name login to Tracker
     */
    public static void login(String zId, String AccountType, String openAccount, String zName) {
        if(isNewVersion()) {
            ZPSTracker.loginGame(zId, AccountType, openAccount, zName);
            return;
        }

        // Nulls become "" before being built into the JSON. Values are quoted as JSON strings, and
        // CR, LF and "|" are removed afterwards by filterString.
        if (zId == null) zId = "";
        if (AccountType == null) AccountType = "";
        if (openAccount == null) openAccount = "";
        try {
            if (zName == null) zName = "";

            // The display name is URL-encoded without filtering and later placed as-is in the
            // alive URL. The unencoded name goes into the account JSON below.
            _inst.zName = URLEncoder.encode(zName, "utf-8");
            _inst.zId = zId;

            String jsonAccount = "{"
                    + "\"AccountID\":" + JSONObject.quote(zId) + ","
                    + "\"AccountType\":" + JSONObject.quote(AccountType) + ","
                    + "\"OpenAccount\":" + JSONObject.quote(openAccount) + ","
                    + "\"ZingName\":" + JSONObject.quote(zName)
                    + "}";
            jsonAccount = GSNTracker.filterString(jsonAccount);
            try {
                // Encoding lets the JSON sit in a query parameter. For example "{" becomes "%7B"
                // and each quote mark becomes "%22".
                _inst.accountInfo = URLEncoder.encode(jsonAccount, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
                _inst.accountInfo = "";
            }
            // The login URL is built later on the UI thread, so it reads accountInfo, zName and
            // the other fields as they are when the runnable runs.
            _inst.sendLogLogin();
        } catch (Exception e) {
            TrackerLog.LogD("Send Login Error " + e.getMessage());
        }
    }

    /**
     * store install log by referrer, orther
     *
     * @param source           url string of source to Tracker
     * @param referrerClick:   time click ads to install app
     * @param appInstall:      time install app
     * @param instantlyInstall: instant launch flag
     */
    public static void install(String source, String referrerClick, String appInstall, String instantlyInstall) {
        if(isNewVersion()) {
            ZPSTracker.install(source, referrerClick, appInstall, instantlyInstall);
            return;
        }

        try {
            // A null or empty source stops here, before the listener is called, so it neither
            // notifies the app nor overwrites a stored source.
            if (source == null || source.equals("")) { return; }

            // The listener hears of every non-empty source, even when sendLogSource later skips it
            // because a source was already confirmed.
            _inst.callListener(source);

            String jsonSource = "{"
                    + "\"Source\":" + "\"" + source + "\","
                    + "\"ReferrerClick\":" + "\"" + referrerClick + "\","
                    + "\"AppInstall\":" + "\"" + appInstall + "\","
                    + "\"InstantLaunch\":" + "\"" + instantlyInstall + "\""
                    + "}";
            jsonSource = GSNTracker.filterString(jsonSource);
            try {
                // Replaces any earlier source in memory. sendLogSource then overwrites the stored
                // copy as well, unless a source is already confirmed.
                _inst.sourceInfo = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            TrackerLog.LogD("Send LogSource Error " + e.getMessage());
        }

    }

    /**
     * store install log by referrer, orther
     *
     * @param source : url string of source to Tracker
     */

    public static void install(String source) {
        if(isNewVersion()) {
            ZPSTracker.install(source);
            return;
        }

        try {
            if (source == null || source.equals("")) { return; }

            _inst.callListener(source);

            String jsonSource = "{"
                    + "\"Source\":" + "\"" + source + "\""
                    + "}";

            jsonSource = GSNTracker.filterString(jsonSource);
            try {
                _inst.sourceInfo = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            TrackerLog.LogD("Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSource(String source) {
        if(isNewVersion()) {
            ZPSTracker.installSource(source);
            return;
        }

        try {
            if (source == null || source.equals("")) { return; }
            _inst.callListener(source);
            // Same flow as install(String), but the JSON is tagged with "Type":"GG", the literal
            // value of SOURCE_GOOGLE.
            String jsonSource = "{"
                    + "\"Type\":\"GG\","
                    + "\"Source\":" + "\"" + source + "\""
                    + "}";

            jsonSource = GSNTracker.filterString(jsonSource);
            try {
                _inst.sourceInfo = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            TrackerLog.LogD("Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSourceFB(String source) {
        if(isNewVersion()) {
            ZPSTracker.installSourceFB(source);
            return;
        }

        try {
            if (source == null || source.equals("")) { return; }
            _inst.callListener(source);
            // Tagged "Type":"FB" and stored in sourceInfoFB. It uses the Facebook preference keys,
            // so a Google source and a Facebook source are confirmed independently.
            String jsonSource = "{"
                    + "\"Type\":\"FB\","
                    + "\"Source\":" + "\"" + source + "\""
                    + "}";
            jsonSource = GSNTracker.filterString(jsonSource);
            try {
                _inst.sourceInfoFB = URLEncoder.encode(jsonSource, "utf-8");
            } catch (UnsupportedEncodingException ignored) {
                _inst.sourceInfoFB = "";
            }
            _inst.sendLogSourceFB();
        } catch (Exception e) {
            TrackerLog.LogD("Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Send info of active app
     *
     * @param appName : id of game
     */

    public static void activeGame(String appName) {
        if(isNewVersion()) {
            ZPSTracker.activeGame(appName);
            return;
        }
    }

    public static void activeGame(String appName, String appVersion) {
        if(isNewVersion()) {
            ZPSTracker.activeGame(appName);
            return;
        }

        // Stores the app id and version first so that generateActiveAppURL, run later on the UI
        // thread, signs with them.
        setAppInfo(appName, appVersion);
        _inst.sendLogActiveApp();
    }

    public static void activeGame(String pID, String appName, String appVersion) {
        if(isNewVersion()) {
            ZPSTracker.activeGame(appName);
            return;
        }

        // The portal id is not passed on in this path. Only the app name and version reach
        // setAppInfo.
        setAppInfo(appName, appVersion);
        _inst.sendLogActiveApp();
    }

    /**
     * Send info of Install game to Tracker
     *
     * @param pID     : id of portal
     * @param appName : id of game
     * @param version : version of game
     */

    public static void installGame(String pID, String appName, String version, String phone, String email) {
        if(isNewVersion()) {
            // Only the new-version path receives phone and email. The GSNTracker path reports the
            // portal id, app name and version.
            ZPSTracker.installGame(appName, phone, email);
            return;
        }

        _inst.sendLogInstallGame(pID, appName, version);
    }

    /**
     * Send info of LogLoadStart
     */

    public static void logLoadStart() {
        if(isNewVersion()) {
            ZPSTracker.logLoadStart();
            return;
        }

        try {
            _inst.sendLoadStart();
        } catch (Exception e) {
            TrackerLog.LogD("logLoadStartError");
        }
    }

    /**
     * Send info of LoadSuccess
     * @param skipUpdate Update game or not
     */

    public static void logLoadSuccess(boolean skipUpdate) {
        if(isNewVersion()) {
            ZPSTracker.logLoadSuccess(skipUpdate);
            return;
        }

        try {
            _inst.sendLoadSuccess(skipUpdate);
        } catch (Exception e) {
            TrackerLog.LogD("logLoadSuccessError");
        }
    }

    /**
     * Send info of update game error!
     * @param message Message Error send to Tracker
     */

    public static void logUpdateError(String message) {
        if(isNewVersion()) {
            ZPSTracker.logUpdateError(message);
            return;
        }

        try {
            _inst.sendUpdateError(message);
        } catch (Exception e) {
            TrackerLog.LogD("logLoadSuccessError");
        }
    }

    /**
     * Send info of error JS Callback
     * @param filename file name in bundle
     * @param lineno line no
     * @param message Message Error send to Tracker
     * @param action action
     */

    public static void logJSError(String filename, String lineno, String message, String action) {
        if(isNewVersion()) {
            ZPSTracker.logJSError(filename, lineno, message);
            return;
        }

        try {
            // error details
            JSONObject stepData = new JSONObject();
            // Error details are sent through the bulk queue as
            // {"ActionType":"JS_ERROR","ActionData":{...}}, not through sendLogJSError. The action
            // argument is not included in that JSON.
            stepData.put("FileName", filename);
            stepData.put("LineNo", lineno);
            stepData.put("Message", message);
            // wrapped with action type
            JSONObject stepObject = new JSONObject();
            stepObject.put("ActionType", LOG_JS_ERROR);
            stepObject.put("ActionData", stepData);
            // send log
            addBulkLog(stepObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            TrackerLog.LogD("logJSError error " + e.getMessage());
        }
    }

    /**
     * Send info of Image load error
     * @param message Message Error send to Tracker
     */

    public static void logImageLoadFail(String message) {
        if(isNewVersion()) {
            return;
        }

        try {
            _inst.sendLogImageLoadFail(message);
        } catch (Exception e) {
            TrackerLog.LogD("logLoadSuccessError");
        }
    }

    /**
     * Send info of login failure
     * @param loginFrom String id of type login
     * @param type String type account Login
     * @param userInfo String id of type login
     * @param message Message Error send to Tracker
     */

    public static void logLoginFail(String loginFrom, String type, String userInfo, String message) {
        if(isNewVersion()) {
            return;
        }

        try {
            _inst.sendLogLoginFail(loginFrom, type, userInfo, message);
        } catch (Exception e) {
            TrackerLog.LogD("logLoadSuccessError");
        }
    }

    /**
     * Send info step in game
     * @param step String step name send to Tracker
     * @param position String is type Start or End
     * @param status status of step
     * @param duration long time data
     * @param extra String data
     */

    public static void logGameStep(String step, String position, String status, String duration, String extra) {
        if(isNewVersion()) {
            ZPSTracker.logGameStep(step, position, status, duration, extra);
            return;
        }

        try {
            // Goes to the direct endpoint and is skipped without any log while isEnableLog is
            // false.
            _inst.sendLogGameStep(step, position, status, duration, extra);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
        }
    }

    /**
     * Send info of screen active in webView
     * @param screenName String name view screen
     * @param data String extra data send to Tracker
     */

    public static void logScreenView(String screenName, String data) {
        if(isNewVersion()) {
            ZPSTracker.logScreenView(screenName, data);
            return;
        }

        try {
            _inst.sendLogScreenView(screenName, data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
        }
    }

    /**
     * Send custom log to Tracker
     * @param action String name custom log
     * @param data String data send to Tracker
     */

    public static void logCustom(String action, String data) {
        if(isNewVersion()) {
            ZPSTracker.logCustom(action, data);
            return;
        }

        try {
            _inst.sendLogCustom(action, data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    /**
     * Log Load JS success
     */

    public static void logLoadJSEnd() {
        if(isNewVersion()) {
            ZPSTracker.logLoadJSEnd();
        }
    }

    /**
     * Log Login Start
     * @param loginType String type account Login
     * @param loginFrom String id of type login
     */

    public static void logLoginStart(String loginType, String loginFrom) {
        if(isNewVersion()) {
            ZPSTracker.logLoginStart(loginType, loginFrom);
        }
    }

    /**
     * Log Login End
     * @param message Message send to Tracker
     * @param userInfo String id of user login
     * @param errorCode String contain code error account login
     * @param loginType String type account Login
     * @param loginFrom String id of type login
     */

    public static void logLoginEnd(String loginFrom, String loginType, String userInfo, String errorCode, String message) {
        if(isNewVersion()) {
            ZPSTracker.logLoginEnd(loginFrom, loginType, userInfo, errorCode, message);
        }
    }

    /**
     * Get Referrer URL
     * @return String referrer Play Store CHPlay
     */

    public static String getReferrer() {
        if(isNewVersion()) {
            return ZPSTracker.getReferrer();
        }

        return _inst.getReferrerURL();
    }

    /**
     * Get referrer param of url
     * @param key String name key search in param of referrer
     * @return referrer param of url
     */

    public static String getReferrerParam(String key) {
        if(isNewVersion()) {
            return ZPSTracker.getReferrerParam(key);
        }

        return _inst.getReferrerURLParam(key);
    }

    /**
     * Get AppStore source Installed Application
     */

    public static String getAppStoreSource() {
        if(isNewVersion()) {
            return ZPSTracker.getAppStoreSource();
        }

        return _inst.getAppStoreInfo();
    }

    // Add Log and Send to Tracker

    /**
     * Add log step start game
     * @param userInfo String UserInfo of player id play
     * @param step        String step name send to Tracker
     * @param position     String is type Start or End
     * @param status      Status Name of step
     * @param duration     Long time data Start and End
     * @param data         String extra data
     * @param time         time start or End (ms)
     */

    public static void addLogStepStart(String userInfo, String step, String position, String status, String duration, String data, String time) {
        if(isNewVersion()) {
            ZPSTracker.addLogStepStart(userInfo, step, position, status, duration, data, time);
            return;
        }

        try {
            // Queued in BulkLogMgr under ACTION_STEP_START with an empty portal id. The portal
            // variant below passes the real id in the same slot.
            BulkLogMgr.getInstance().addLog(ACTION_STEP_START, userInfo, "", step, status, position, duration, data, time);
        } catch (Exception e) {
            TrackerLog.LogD("addBulkLog error " + e.getMessage());
        }
    }

    /**
     * Add log portal open game
     * @param userInfo String UserInfo of player id play
     * @param portalId    String id of portal open game
     * @param step        String step name send to Tracker
     * @param position     String is type Start or End
     * @param status      Status Name of step
     * @param duration     Long time data Start and End
     * @param data         String extra data
     * @param time         time start or End (ms)
     */

    public static void addLogStepPortalList(String userInfo, String portalId, String step, String position, String status, String duration, String data, String time) {
        if(isNewVersion()) {
            ZPSTracker.addLogStepPortalList(userInfo, portalId, step, position, status, duration, data, time);
            return;
        }

        try {
            BulkLogMgr.getInstance().addLog(ACTION_STEP_PORTAL, userInfo, portalId, step, status, position, duration, data, time);
        } catch (Exception e) {
            TrackerLog.LogD("addBulkLog error " + e.getMessage());
        }
    }

    /**
     * Add log to bulk send to Tracker
     * @param message Message send to Tracker
     */

    public static void addBulkLog(String message) {
        // This method does not check the version flag, so it forwards to BulkLogMgr in both modes.
        try {
            BulkLogMgr.getInstance().addCustomLog(message);
        } catch (Exception e) {
            TrackerLog.LogD("addBulkLog error " + e.getMessage());
        }
    }

    /**
     * Send Message bulk log data string to tracker
     * @param logString Contain json string about log
     */

    public static void processBulkLog(String logString) {
        if(isNewVersion()) {
            ZPSTracker.processBulkLog(logString);
            return;
        }

        try {
            // The bulk JSON is wrapped with device fields and a signature in generateBulkLog, then
            // posted on the UI thread.
            _inst.sendBulkLog(logString);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logBulk " + e.getMessage());
        }
    }

    /**
     * Log info detail of GSNTracker
     * @return String contain info detail of tracker
     */

    public static String getDebugInfo() {
        if(isNewVersion()) {
            return ZPSTracker.getDebugInfo();
        }

        return _inst.getDebugGSNTrackerInfo();
    }

    public static void onResponseTrackerService(String type, String data) {
        if(isNewVersion()) {
            ZPSTracker.onResponseTrackerService(type, data);
            return;
        }

        try {
            // Passes a reply from the tracking service to the instance. Any exception there, such
            // as a non-numeric Result, is caught and logged here.
            _inst.onResponseService(type, data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "onResponseTrackerService " + e.getMessage());
        }
    }

    public static void onResponseTrackerPostService(String data) {
        if(isNewVersion()) {
            ZPSTracker.onResponseTrackerPostService(data);
            return;
        }

        try {
            _inst.onResponsePostService(data);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "onResponseTrackerService " + e.getMessage());
        }
    }

    /**
     * get current Activity by GSNTracker
     *
     * @return activity current
     */
    public Activity getCurrentActivity() {
        return _activity;
    }

    /**
     * Resets to defaults: the Vietnam endpoints, logging and alive reports on, partner "GSN" and
     * empty strings for the identity fields. It does not reset useVPN, the source fields or the
     * URL-encoded device fields that initApp fills.
     */
    protected void clear() {
        _activity = null;
        _context = null;
        _testSDK = false;
        isEnableLog = true;
        _isEnableAliveLog = true;
        _isStartAliveLog = false;
        urlRequest = URL_PRODUCT;
        urlLog = URL_DEBUG_PRODUCT;
        urlDirect = URL_DIRECT_PRODUCT;
        urlBulkLog = URL_BULK_LOG_PRODUCT;

        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        zName = "";
        zId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        sourceInfo = "";
        accountInfo = "";
        signature = "";

        nativeVersion = "";
        jsVersion = "";

        // A 30000 ms alive delay unless setTimeAliveInterval changes it.
        _timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
        // The first screen view reports "SCREEN_DEFAULT" as the previous screen, and counts its
        // time from when this instance was built.
        lastScreenView = "SCREEN_DEFAULT";
        lastTimeScreenView = System.currentTimeMillis();
    }

    protected void loadCache() {
        // Activity.getPreferences uses a file named after the activity class, so every flag here
        // is only found again when the same activity class is passed to initTracker on later
        // launches.
        SharedPreferences preferences = _activity.getPreferences(Context.MODE_PRIVATE);
        // The key is present only between saveSource and a confirming reply, since removeSource
        // deletes it. Its presence therefore means a source is still unconfirmed.
        _isCacheSource = preferences.contains(KEY_SOURCE);
        if (_isCacheSource) {
            sourceInfo = preferences.getString(KEY_SOURCE, "");
        }
    }

    protected void initApp(Activity activity) {
        // data
        _activity = activity;
        // The application context outlives the activity and is used for system services, settings
        // and the advertising-ID lookup.
        _context = activity.getApplicationContext();

        sessionStartTime = String.valueOf(System.currentTimeMillis());
        AAIDorIDFV = "";
        // Returns at once. The advertising ID arrives later through setAAID, from the cache or
        // from a background thread.
        getAAID();
        // These locals shadow the fields of the same name. The raw values go into the device JSON,
        // and URL-encoded copies go into the fields below.
        String uniqueId = "uniqueId_error";
        try {
            uniqueId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignored) {}

        String deviceModel = "model_error";
        try {
            // For example "Maker" and "Model 5" give "Maker_Model 5". formatString below stores it
            // as "Maker_Model+5".
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception ignored) {}

        String deviceIP = getIPAddress();

        String osVersion = Build.VERSION.RELEASE;

        // getNetworkOperator gives the numeric operator code and getNetworkOperatorName its
        // display name. Both are read only once per session.
        TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = manager.getNetworkOperator();
        String networkName = manager.getNetworkOperatorName();
        // ip mac model os
        String _deviceInfo = "";

        try {
            // Built from the raw, unencoded values, so the JSON as a whole is URL-encoded once by
            // formatString below.
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("IP", deviceIP);
            deviceInfo.put("DeviceModel", deviceModel);
            deviceInfo.put("DeviceID", uniqueId);
            deviceInfo.put("MAC", "");
            deviceInfo.put("OSVersion", osVersion);

            _deviceInfo = deviceInfo.toString();
        } catch (Exception ignored) {}

        // assign data
        this.networkOperator = formatString(networkOperator);
        this.networkName = formatString(networkName);

        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);
        this.uniqueId = formatString(uniqueId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(deviceIP);

        this.deviceInfo = formatString(_deviceInfo);
        // Needs _activity, which is set at the top of this method.
        this.appStoreSource = formatString(getAppStoreInfo());

        useVPN = TrackerUtils.isVPNConnected(_context) ? "1" : "0";

        TrackerLog.LogD("AppStore Source: " + appStoreSource);
    }

    protected void initInstallReferrer() {
        _installReferrer = new GSNInstallReferrer(_context);
    }

    /**
     * Hashes partnerId, appName, uniqueId, the last six digits of actionTime and actionType. For
     * example "GSN", "game", "abc", actionTime "9876543210987" and "LOGIN" give the input
     * "GSNgameabc210987LOGIN". The 32-character hex digest goes into signature.
     */
    protected void initSignature() {
        String time = generateActionTime();
        String sig = partnerId + appName + uniqueId + time + actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes("utf-8"));
            byte[] hashBytes = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte hashByte : hashBytes) {
                // Masking with 0xFF turns the signed byte into 0 to 255, so -1 becomes "ff" rather
                // than a negative value. The loop pads single digits, so 10 becomes "0a", and 16
                // bytes always give 32 hex characters.
                String hex = Integer.toHexString(0xFF & hashByte);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            signature = builder.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }
    }

    /**
     * A null ID is ignored, the field keeps its current value and nothing is cached, so the lookup
     * runs again on the next launch. The field gets the URL-encoded form and the preferences the
     * raw form, and getAAID encodes the cached value again when it reads it back.
     */
    protected void setAAID(String aaid) {
        if (aaid != null) {
            try {
                AAIDorIDFV = formatString(aaid);
                TrackerLog.LogD("AAIDorIDFV: " + AAIDorIDFV);
                SharedPreferences.Editor edit = _activity.getPreferences(Context.MODE_PRIVATE).edit();
                // When the lookup fails, "" is stored, and getAAID treats an empty cache as
                // missing, so a failed lookup is retried on the next launch.
                edit.putString(KEY_SAVE_AAID, aaid);
                edit.commit();
            } catch (Exception e) {
                TrackerLog.LogD("setAAID Error " + e.getMessage());
            }
        }
    }

    /**
     * Called on the UI thread from the login reply handler. The no-argument Handler binds to the
     * calling thread's Looper, so the alive reports are scheduled on the main thread.
     */
    protected void startLogAlive() {
        try {
            if (!_isStartAliveLog) {
                _runnableAlive = new Runnable() {
                    @Override
                    public void run() {
                        // sendLogAlive returns early while alive logging is disabled, but the
                        // runnable still reposts itself, so enabling it again resumes reports
                        // without a restart.
                        sendLogAlive();
                        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                    }
                };
                _handlerAlive = new Handler();
                _isStartAliveLog = true;
                // The first alive report comes one interval after the login reply, not at once.
                _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
            }
        } catch (Exception e) {
            TrackerLog.LogD("start log alive error " + e.getMessage());
        }
    }

    protected String getDebugGSNTrackerInfo() {
        String info = "";


        // Values set through formatString appear URL-encoded here, for example a model with a
        // space shows "+".
        info += "\n Parnet: " + partnerId;
        info += "\n AppName: " + appName;
        info += "\n AppOS: " + appOS;
        info += "\n AppVersion: " + appVersion;
        info += "\n UniqueID: " + uniqueId;
        info += "\n AAID: " + AAIDorIDFV;

        info += "\n DeviceModel: " + deviceModel;
        info += "\n OSVersion: " + osVersion;
        info += "\n IP: " + deviceIP;
        info += "\n NetworkOperator: " + networkOperator;
        info += "\n NetworkName: " + networkName;

        info += "\n AAIDorIDFV: " + AAIDorIDFV;
        info += "\n PackageName: " + packageName;
        info += "\n AppStore: " + appStoreSource;
        info += "\n NativeVersion: " + nativeVersion;

        return info;
    }

    /**
     * Same recipe as initSignature, but the portal and app name come from the arguments, and the
     * digest is returned rather than stored in signature. actionTime and actionType must already
     * be set, because generateActionTime and the input read them.
     */
    protected String generateSignature(String portal, String appname) {
        String time = generateActionTime();
        String sig = portal + appname + uniqueId + time + actionType;
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes("utf-8"));
            byte hashBytes[] = digest.digest();
            StringBuilder builder = new StringBuilder();

            for (byte hashByte : hashBytes) {
                String hex = Integer.toHexString(0xFF & hashByte);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            result = builder.toString();
        } catch (Exception e) {
            TrackerLog.LogD("String-MD5 encrypt error");
            result = "md5_error_encrypt";
        }
        return result;
    }

    protected String generateBulkLogSignature(String bulkData) {
        String aaid;
        // The bulk signature uses only the last six characters of the encoded advertising ID. For
        // example "abcdef12" gives "cdef12", and an ID of six characters or fewer, including "",
        // is used whole.
        if (AAIDorIDFV.length() > LENGTH_SIGNATURE_SPLIT) {
            aaid = AAIDorIDFV.substring(AAIDorIDFV.length() - LENGTH_SIGNATURE_SPLIT, AAIDorIDFV.length());
        } else {
            aaid = AAIDorIDFV;
        }

        // Unlike the other signatures there is no time or action type here. The raw bulk data
        // itself is part of the hash, so its exact text must match what the server receives after
        // decoding.
        String sig = partnerId + appName + uniqueId + aaid + bulkData;
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes("utf-8"));
            byte hashBytes[] = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte hashByte : hashBytes) {
                String hex = Integer.toHexString(0xFF & hashByte);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            result = builder.toString();
        } catch (Exception e) {
            TrackerLog.LogD("String-MD5 encrypt error");
            result = "md5_error_encrypt";
        }
        return result;
    }

    // INIT SIGNATURE
    protected void initSignatureLog() {
        // Debug-log signature: the same as initSignature but without partnerId, so
        // "gameabc210987LOAD_START" for the values in the initSignature example.
        String time = generateActionTime();
        String sig
                = appName
                + uniqueId
                + time
                + actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes("utf-8"));
            byte hashBytes[] = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte value : hashBytes) {
                String hex = Integer.toHexString(value & 255);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            signature = builder.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }
    }

    protected void initSignatureDirect() {
        // Direct-log signature: the same input as initSignature, partnerId first.
        String time = generateActionTime();
        String sig
                = partnerId
                + appName
                + uniqueId
                + time
                + actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes("utf-8"));
            byte hashBytes[] = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte value : hashBytes) {
                String hex = Integer.toHexString(value & 255);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            signature = builder.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }
    }

    // BASE LOG
    protected void sendLogOpenApp() {
        // Check cache
        if (checkFirstOpenApp()) {
            sendLogInstall();
        }
        sendLogActiveApp();
    }

    protected void sendLogInstall() {
        try {
            // Checked again here because sendLogInstall also works as its own entry point.
            if (!checkFirstOpenApp()) {
                return;
            }

            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The URL is built inside the runnable, so actionTime and the
                            // signature reflect when the UI thread runs it, not when this method
                            // was called.
                            new TrackerServices().execute(generateInstallURL(), ACTION_INSTALL);
                            qcLog(ACTION_INSTALL);
                        } catch (Exception e) {
                            TrackerLog.LogD("SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("SendLogInstall Exception " + e.getMessage());
        }
    }

    protected void sendLogSource() {
        try {
            // Once a source has been confirmed, no later source is sent or stored.
            if (checkSourceLogged()) {
                return;
            }
            // The source is stored before sending, so if the app closes or the request fails,
            // loadCache finds it on the next launch and sendTracking tries again.
            saveSource();
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateSourceURL(), ACTION_SOURCE);
                        } catch (Exception e) {
                            TrackerLog.LogD("SendLogSource Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("SendLogSource Exception " + e.getMessage());
        }
    }

    protected void sendLogSourceFB() {
        try {
            if (checkSourceLoggedFB()) {
                return;
            }
            saveSourceFB();
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The extra SOURCE_FACEBOOK argument sets this request apart from the
                            // Google one. onResponseService expects the Facebook reply under the
                            // type "SOURCEFB".
                            new TrackerServices().execute(generateSourceFbURL(), ACTION_SOURCE, SOURCE_FACEBOOK);
                        } catch (Exception e) {
                            TrackerLog.LogD("SendLogSourceFB Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("SendLogSource Exception " + e.getMessage());
        }
    }

    protected void sendLogLogin() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The login reply, if it carries a Result, starts the alive loop
                            // through onResponseService.
                            new TrackerServices().execute(generateLoginURL(), ACTION_LOGIN);
                            qcLog(ACTION_LOGIN);
                        } catch (Exception e) {
                            TrackerLog.LogD("SendLogLogin Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("SendLogLogin Exception " + e.getMessage());
        }
    }

    protected void sendLogActiveApp() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
                        } catch (Exception e) {
                            TrackerLog.LogD("sendLogActiveApp Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("sendLogActiveApp Exception " + e.getMessage());
        }
    }

    protected void sendLogAlive() {
        // Checked on each tick of the alive loop, not only when it starts.
        if (!_isEnableAliveLog) {
            return;
        }

        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(generateAliveURL(), ACTION_ALIVE);
                        } catch (Exception e) {
                            TrackerLog.LogD("sendLogAlive Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("sendLogAlive Exception " + e.getMessage());
        }
    }

    protected void sendLogInstallGame(final String pID, final String appName, final String version) {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The install-game report uses the portal id and app name passed in,
                            // not the partnerId and appName fields, for both the parameters and
                            // the signature.
                            new TrackerServices().execute(generateInstallGameURL(pID, appName, version), GSNTracker.ACTION_INSTALL);
                            Log.v(QC_GSN_TAG, "Action = " + ACTION_INSTALL + ", AppName = " + appName + ", PartnerID = " + partnerId + ", Version = " + version);
                        } catch (Exception e) {
                            TrackerLog.LogD("SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("SendLogInstall Exception " + e.getMessage());
        }
    }

    //DEBUG LOG
    protected void sendLoadStart() {
        // All debug logs follow the same pattern: check isEnableLog, set actionTime then
        // actionType, sign without partnerId, build the URL on the caller's thread, and hand it to
        // sendLogDebug.
        if (!isEnableLog) {
            return;
        }

        try {
            // actionTime must be set before initSignatureLog, because generateActionTime takes its
            // last six characters.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_START;

            initSignatureLog();
            String url
                    = urlLog
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            TrackerLog.LogD("sendLoadStart Exception " + e.getMessage());
        }
    }

    protected void sendLoadSuccess(boolean update) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_SUCCESS;

            initSignatureLog();
            // The flag only shows up as the text "SKIP_UPDATE" in Message. When false, Message is
            // sent empty.
            String message = update ? "SKIP_UPDATE" : "";
            String url
                    = urlLog
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&Message=" + formatString(message)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            TrackerLog.LogD("sendLoadSuccess Exception " + e.getMessage());
        }
    }

    protected void sendUpdateError(String message) {
        if (!isEnableLog) {
            return;
        }

        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_UPDATE_ERROR;

            initSignatureLog();
            String url
                    = urlLog
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&ErrorMessage=" + formatString(message)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            TrackerLog.LogD("sendUpdateError Exception " + e.getMessage());
        }
    }

    /**
     * Builds the JS error report for the debug endpoint. The action argument travels in the
     * versionCode parameter, and the free text fields are passed through formatString.
     */
    protected void sendLogJSError(String fileName, String lineNo, String message, String action) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_JS_ERROR;

            initSignatureLog();
            String url
                    = urlLog
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&FileName=" + formatString(fileName)
                    + "&LineNo=" + formatString(lineNo)
                    + "&versionCode=" + formatString(action)
                    + "&ErrorMessage=" + formatString(message)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            TrackerLog.LogD("sendLogJSError Exception " + e.getMessage());
        }
    }

    protected void sendLogImageLoadFail(String message) {
        if (!isEnableLog) {
            return;
        }

        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_IMAGE_LOADFAIL;

            initSignatureLog();
            String url
                    = urlLog
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&ErrorMessage=" + formatString(message)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            TrackerLog.LogD("sendLogLoadFail Exception " + e.getMessage());
        }
    }

    protected void sendLogLoginFail(String loginFrom, String type, String userInfo, String message) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_FAIL;

            initSignatureLog();
            String url
                    = urlLog
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&LoginType=" + formatString(loginFrom)
                    + "&ErrorType=" + formatString(type)
                    + "&AccountName=" + formatString(userInfo)
                    + "&ErrorMessage=" + formatString(message)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            TrackerLog.LogD("sendLogLoginFail Exception " + e.getMessage());
        }
    }

    /**
     * Direct logs go to urlDirect and use initSignatureDirect, which includes partnerId. Otherwise
     * they follow the debug-log pattern.
     */
    protected void sendLogGameStep(String step, String position, String status, String duration, String data) {
        if (!isEnableLog) {
            return;
        }

        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_GAME_STEP;

            initSignatureDirect();
            String url
                    = urlDirect
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&SessionStartTime=" + sessionStartTime
                    + "&PackageName=" + packageName
                    + "&StepName=" + formatString(step)
                    + "&StartOrEnd=" + formatString(position)
                    + "&StepStatus=" + formatString(status)
                    + "&Duration=" + formatString(duration)
                    + "&ExtraData=" + formatString(data)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + e.getMessage());
        }
    }

    protected void sendLogScreenView(String screenName, String data) {
        if (!isEnableLog) {
            return;
        }

        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_SCREEN_VIEW;

            initSignatureDirect();

            // Read after actionTime, so TimeLastScreen and actiontime can differ by a few
            // milliseconds.
            long currentTime = System.currentTimeMillis();

            String url
                    = urlDirect
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&ScreenName=" + formatString(screenName)
                    + "&LastScreen=" + formatString(lastScreenView)
                    + "&TimeLastScreen=" + (currentTime - lastTimeScreenView)
                    + "&ExtraData=" + formatString(data)
                    + "&sig=" + signature;

            // Updated only after the URL is built, so this view is reported with the previous
            // screen. If building throws, the previous screen stays in place for the next call.
            // For example, a view at 1000 ms followed by one at 4500 ms reports TimeLastScreen
            // 3500.
            lastScreenView = screenName;
            lastTimeScreenView = currentTime;

            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    protected void sendLogCustom(String action, String data) {
        if (!isEnableLog) {
            return;
        }

        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;

            initSignatureDirect();
            String url
                    = urlDirect
                    + "partnerid=" + partnerId
                    + "&appname=" + appName
                    + "&appOS=" + appOS
                    + "&appVersion=" + appVersion
                    + "&uniqueid=" + uniqueId
                    + "&actiontype=" + actionType
                    + "&actiontime=" + actionTime
                    + "&SDKVersion=" + SDK_VERSION_SHORT
                    + "&IP=" + deviceIP
                    + "&OSVersion=" + osVersion
                    + "&DeviceModel=" + deviceModel
                    + "&NetworkOperator=" + networkOperator
                    + "&NetworkName=" + networkName
                    + "&AAIDorIDFV=" + AAIDorIDFV
                    + "&PackageName=" + packageName
                    + "&SessionStartTime=" + sessionStartTime
                    + "&LogName=" + formatString(action)
                    + "&ExtraData=" + formatString(data)
                    + "&sig=" + signature;
            this.sendLogDebug(actionType, url);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    /**
     * Shared sender for the debug and direct logs. Nothing is sent when _activity is null, since
     * the request is started from the UI thread.
     */
    protected void sendLogDebug(final String type, final String url) {
        if (!isEnableLog) {
            return;
        }

        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(url, type);
                        } catch (Exception e) {
                            TrackerLog.LogD("sendLogDebug Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("sendLogDebug Exception " + e.getMessage());
        }
    }

    protected void sendBulkLog(final String data) {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The body is built on the UI thread just before posting, so it
                            // reflects the advertising ID and version fields at that moment.
                            new TrackerPostServices().execute(urlBulkLog, generateBulkLog(data));
                        } catch (Exception e) {
                            TrackerLog.LogD("sendLogBulk Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TrackerLog.LogD("sendLogBulk Exception " + e.getMessage());
        }
    }

    // URL
    protected String generateSourceURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();
        String url
                = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&sourceinfo=" + sourceInfo
                + "&sig=" + signature;
        return urlRequest + url;
    }

    protected String generateSourceFbURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();
        String url
                = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&sourceinfo=" + sourceInfoFB
                + "&sig=" + signature;
        return urlRequest + url;
    }

    /**
     * Install report. It also carries deviceinfo, the app store source and the native version, and
     * it is signed with initSignature after actionTime and actionType are set.
     */
    protected String generateInstallURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        initSignature();
        String url = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&deviceinfo=" + deviceInfo
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&appStore=" + appStoreSource
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&NativeVersion=" + nativeVersion
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&sig=" + signature;

        return urlRequest + url;
    }

    protected String generateBulkLog(String data) {
        // Updated for consistency with the other builders. The bulk signature below does not read
        // it.
        actionTime = String.valueOf(System.currentTimeMillis());
        // Signed over the raw data, before URL encoding. If encoding fails, BulkJSON is sent empty
        // while the signature still covers the data.
        String signatureStr = generateBulkLogSignature(data);
        String bulkData = "";
        try {
            bulkData = URLEncoder.encode(data, "utf-8");
        } catch (UnsupportedEncodingException ignored) {}

        // Returned without an endpoint prefix. sendBulkLog passes it as the post body together
        // with urlBulkLog.
        String url = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&OSVersion=" + osVersion
                + "&DeviceModel=" + deviceModel
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&PackageName=" + packageName
                + "&NativeVersion=" + nativeVersion
                + "&JSVersion=" + jsVersion
                + "&BulkJSON=" + bulkData
                + "&sig=" + signatureStr;
        return url;
    }

    protected void qcLog(String type) {
        Log.v(QC_GSN_TAG, "Action = " + type + ", AppName = " + appName + ", PartnerID = " + partnerId + ", Version = " + appVersion);
    }

    protected String generateInstallGameURL(String pID, String appName, String version) {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        // generateSignature reads actionTime and actionType, so both are set first. The signature
        // field itself is left unchanged.
        String url = "partnerid=" + pID
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + version
                + "&uniqueid=" + uniqueId
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&deviceinfo=" + deviceInfo
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&appStore=" + appStoreSource
                + "&useVPN=" + useVPN
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&NativeVersion=" + nativeVersion
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&sig=" + generateSignature(pID, appName);

        return urlRequest + url;
    }

    /**
     * Active report. Unlike the install report it includes UseVPN and JSVersion.
     */
    protected String generateActiveAppURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ACTIVE_APP;
        initSignature();
        String url = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&deviceinfo=" + deviceInfo
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&UseVPN=" + useVPN
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&appStore=" + appStoreSource
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&NativeVersion=" + nativeVersion
                + "&JSVersion=" + jsVersion
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&sig=" + signature;
        return urlRequest + url;
    }

    /**
     * The alive signature leaves out uniqueId: partnerId, appName, the last six digits of
     * actionTime and "ALIVE". The fps parameter is always "60".
     */
    protected String generateAliveURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ALIVE;
        // Generate signature
        String time = generateActionTime();
        String sig = partnerId + appName + time + actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sig.getBytes("utf-8"));
            byte hashBytes[] = digest.digest();
            StringBuilder builder = new StringBuilder();
            for (byte value : hashBytes) {
                String hex = Integer.toHexString(value & 255);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                builder.append(hex);
            }
            signature = builder.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }

        String url = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&ZingName=" + zName
                + "&ZingID=" + zId
                + "&fps=" + "60"
                + "&sig=" + signature;

        return urlRequest + url;
    }

    /**
     * Login report. accountInfo comes from login and is already URL-encoded, so it is appended as
     * is.
     */
    protected String generateLoginURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_LOGIN;
        initSignature();
        String url = "partnerid=" + partnerId
                + "&appname=" + appName
                + "&appOS=" + appOS
                + "&appVersion=" + appVersion
                + "&uniqueid=" + uniqueId
                + "&actiontype=" + actionType
                + "&actiontime=" + actionTime
                + "&deviceinfo=" + deviceInfo
                + "&accountinfo=" + accountInfo
                + "&NetworkOperator=" + networkOperator
                + "&NetworkName=" + networkName
                + "&useVPN=" + useVPN
                + "&AAIDorIDFV=" + AAIDorIDFV
                + "&PackageName=" + packageName
                + "&SDKVersion=" + SDK_VERSION_SHORT
                + "&NativeVersion=" + nativeVersion
                + "&JSVersion=" + jsVersion
                + "&IP=" + deviceIP
                + "&SessionStartTime=" + sessionStartTime
                + "&sig=" + signature;
        return urlRequest + url;
    }

    /**
     * Returns the last LENGTH_SIGNATURE_SPLIT (6) characters of actionTime, or the whole string if
     * it is shorter. For example, "1234567890123" gives "890123". actionTime must be assigned
     * before this is called, because every signature is built from this suffix.
     */
    protected String generateActionTime() {
        String time = actionTime;
        if (time.length() > LENGTH_SIGNATURE_SPLIT) {
            time = time.substring(time.length() - LENGTH_SIGNATURE_SPLIT, time.length());
        }
        return time;
    }

    /**
     * A null value is returned unchanged, and formatString replaces null with "" before calling
     * here.
     */
    protected static String filterString(String value) {
        if (value == null) {
            return value;
        }
        try {
            String result = value;
            for (int i = 0; i < FILTER_STRING.length; ++i) {
                // String.replace removes every occurrence in one pass, but a removal can join
                // characters into a new occurrence. The loop repeats until none is left, for
                // example "%5%5CrCr" becomes "%5Cr" and then "".
                while (result.indexOf(FILTER_STRING[i]) > -1) {
                    result = result.replace(FILTER_STRING[i], FILTER_REPLACE);
                }
            }
            return result;
        } catch (Exception ignored) {
            TrackerLog.LogD("FilterString error !");
        }
        return value;
    }

    /**
     * Null becomes "", then CR, LF and "|" are removed, then the result is URL-encoded. For
     * example "A B|C" becomes "A BC" and then "A+BC".
     */
    protected static String formatString(String value) {
        if (value == null) {
            // prevent param not send if null. eg AAID
            value = "";
        }
        try {
            value = filterString(value);
        } catch (Exception ignored) {
            // If filtering or encoding throws, a "filter_" or "exception_" prefix is added to the
            // value so the failure shows in the sent data.
            value = "filter_" + value;
        }
        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (Exception ignored) {
            value = "exception_" + value;
        }
        return value;
    }

    protected void callListener(String source) {
        // Called synchronously on whatever thread called install, before the report is built.
        if (listener != null) {
            listener.onInstallReferrer(source);
        }
    }

    // CACHE
    protected void saveSource() {
        // commit writes to disk before returning, so the pending source survives even if the
        // process ends right after.
        SharedPreferences.Editor edit = _activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.putString(KEY_SOURCE, sourceInfo);
        edit.commit();
    }

    /**
     * Called only for a reply with Result 1. It deletes the pending copy and sets the confirmed
     * flag in one commit, so later source calls are skipped.
     */
    protected void removeSource() {
        SharedPreferences.Editor edit = _activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.remove(KEY_SOURCE);
        edit.putBoolean(KEY_SOURCE_LOG, true);
        edit.commit();
    }

    protected boolean checkSourceLogged() {
        return _activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_SOURCE_LOG, false);
    }

    protected void saveSourceFB() {
        SharedPreferences.Editor edit = _activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.putString(KEY_SOURCE_FB, sourceInfoFB);
        edit.commit();
    }

    protected void removeSourceFB() {
        SharedPreferences.Editor edit = _activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.remove(KEY_SOURCE_FB);
        edit.putBoolean(KEY_SOURCE_FB_LOG, true);
        edit.commit();
    }

    protected boolean checkSourceLoggedFB() {
        return _activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_SOURCE_FB_LOG, false);
    }

    protected boolean checkFirstOpenApp() {
        // A missing key counts as a first open. firstOpenSuccess sets it to false after a
        // confirming install reply.
        return _activity.getPreferences(Context.MODE_PRIVATE).getBoolean(KEY_FIRST_OPEN, true);
    }

    protected void firstOpenSuccess() {
        SharedPreferences.Editor edit = _activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.putBoolean(KEY_FIRST_OPEN, false);
        edit.commit();
    }

    // Install Referrer
    protected String getReferrerURL() {
        // Returns "" while the referrer lookup has not finished or has failed, as well as when
        // initInstallReferrer has not run.
        if (_installReferrer != null && _installReferrer.isGetReferrerSuccess()) {
            return _installReferrer.getReferrer();
        } else return "";
    }

    protected String getReferrerURLParam(String param) {
        if (_installReferrer != null && _installReferrer.isGetReferrerSuccess()) {
            return _installReferrer.getKeyReferrerParam(param);
        } else {
            return "";
        }
    }

    protected String getAppStoreInfo() {
        try {
            // From Android R on, InstallSourceInfo is used. The "-0" and "-1" suffixes in the
            // fallback strings show which branch produced them: "empty" means no installer name,
            // "none" no install info, and "error" an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo
                        = _activity.getPackageManager().getInstallSourceInfo(_activity.getPackageName());
                if (installSourceInfo != null) {
                    String installerPackageName = installSourceInfo.getInstallingPackageName();
                    // get store info
                    if (installerPackageName != null && !installerPackageName.equals("")) {
                        return installerPackageName;
                    }
                    return "empty-0";
                } else {
                    return "none-0";
                }
            } else {
                String installerPackageName
                        = _activity.getPackageManager().getInstallerPackageName(_activity.getPackageName());
                // get store info
                if (installerPackageName != null && !installerPackageName.equals("")) {
                    return installerPackageName;
                }
                return "empty-1";
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                return "error-" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "0" : "1");
            } catch (Exception e1) {
                return "error";
            }
        }
    }

    protected String getIPAddress() {
        try {
            // Returns the first non-loopback address of 4 bytes, that is IPv4, in interface order.
            // IPv6 addresses are skipped, and "" is returned when there is none or the lookup
            // throws.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4) {
                        TrackerLog.LogD("getIPAddress: " + inetAddress.getHostAddress());
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TrackerLog.LogD("getIPAddress error " + e.getMessage());
        }
        return "";
    }

    public void onResponseService(String actionType, String data) {
        TrackerLog.LogD("onResponseService with action " + actionType + " : " + data);

        JSONObject resultObj = null;
        // 999 means no usable result. It stays 999 when the reply is not JSON or has no "Result",
        // and a reply whose Result is literally 999 is treated the same way.
        int resultValue = 999;
        try {
            resultObj = new JSONObject(data);
            // A Result that is not numeric throws NumberFormatException, which this catch does not
            // handle. It reaches the caller, where onResponseTrackerService logs it.
            resultValue = Integer.valueOf(resultObj.getString("Result"));
        } catch (JSONException ignored) {
            resultObj = null;
        }
        if (resultObj != null && resultValue != 999) {
            // Install and source flags change only when Result is 1, so any other result leaves
            // the report to be sent again on a later launch.
            if (actionType.equalsIgnoreCase(ACTION_INSTALL)) {
                if (resultValue == 1) {
                    firstOpenSuccess();
                }
            } else if (actionType.equalsIgnoreCase(ACTION_LOGIN)) {
                // Any parsed login result starts the alive loop, whatever its value. It runs on
                // the UI thread so the Handler in startLogAlive gets the main Looper.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startLogAlive();
                    }
                });
            } else if (actionType.equalsIgnoreCase(ACTION_SOURCE + SOURCE_FACEBOOK)) {
                if (resultValue == 1) {
                    removeSourceFB();
                }
            } else if (actionType.equalsIgnoreCase(ACTION_SOURCE)) {
                if (resultValue == 1) {
                    removeSource();
                }
            }
        }
    }

    /**
     * Bulk replies are only logged, and no preference state changes.
     */
    public void onResponsePostService(String data) {
        TrackerLog.LogD("onResponse Bulk Log : " + data);
    }

    private void getAAID() {
        TrackerLog.LogD("getAAID");
        // The raw cached ID is reused across launches, and only an absent or empty cache starts a
        // new lookup.
        SharedPreferences preferences = _activity.getPreferences(Context.MODE_PRIVATE);
        String aaid = preferences.getString(KEY_SAVE_AAID, "");
        if (aaid == null || aaid.equals("")) {
            try {
                // Not in UI thread
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // getAdvertisingIdInfo blocks, and Play services rejects calls from the main
                // thread. The task reports through _inst, the static instance, rather than through
                // this.
                executor.execute(() -> {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                        final String id = adInfo.getId();
                        TrackerLog.LogD("AAID: " + id + " - " + adInfo.isLimitAdTrackingEnabled() + " - " + _context.getPackageName());
                        _inst.setAAID(id);
                    } catch (Exception e) {
                        e.printStackTrace();
                        TrackerLog.LogD("AAID Err-2 : " + e.getMessage());
                        _inst.setAAID("");
                    }
                });
                // shutdown lets the queued lookup finish and then ends the thread, so no executor
                // stays alive after the single task.
                executor.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
                TrackerLog.LogD("AAID Err-1 : " + e.getMessage());
                _inst.setAAID("");
            }
        } else {
            TrackerLog.LogD("AAID Cache: " + aaid);
            _inst.setAAID(aaid);
        }
    }

    /**
     * clear all data cached
     */

    public static void clearCache() {
        if(isNewVersion()) {
            ZPSTracker.clearCache();
            return;
        }

        // Does nothing unless the test endpoints were selected. It removes the pending source, the
        // first-open flag and the confirmed-source flag, so install and source reports go out
        // again on the next launch. The Facebook source keys and the cached advertising ID are
        // kept.
        if (!_inst._testSDK) { return; }
        SharedPreferences.Editor edit = _inst._activity.getPreferences(Context.MODE_PRIVATE).edit();
        edit.remove(GSNTracker.KEY_SOURCE);
        edit.remove(GSNTracker.KEY_FIRST_OPEN);
        edit.remove(GSNTracker.KEY_SOURCE_LOG);
        edit.commit();
    }

    /**
     * Has no effect.
     * @param isTestMode ignored
     */

    public static void setTestSDK(boolean isTestMode) {}
}
