/*
 * Gathers device, app, game, portal and account data into one shared instance and reports
 * lifecycle and game events as signed HTTP query strings. initTracker builds the instance, reads
 * device identifiers, picks the default host and loads any cached install source, and the static
 * API methods then change its fields or trigger sends. Each single event stamps actionTime and
 * actionType, then generateSingleCommon joins the endpoint URL, the common parameters and an MD5
 * signature over some of those fields, and sendSingleLog passes the URL to TrackerServices from
 * the UI thread. Bulk items are queued through BulkLogMgr and posted by processBulkLog. Replies
 * passed to onResponseTrackerService set or clear SharedPreferences flags that decide whether
 * INSTALL and SOURCE are sent again.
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

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods are the public API and forward to the single instance _inst; instance methods
 * hold the state and build and send the requests.
 */
public class ZPSTracker {
	
	public final static String SDK_VERSION = "ZPSTracker 4.0";
	public final static String SDK_VERSION_SHORT = "4.0";
	public final static String ZPSTRACKER_TAG = "ZPSTracker";

	protected final static String API_PRODUCTION = "https://zpsdatavn.zingplay.com";
	protected final static String API_SEA = "https://zpsdatasea.zingplay.com";
	protected final static String API_LATAM = "https://zpsdatabr.zingplay.com";
	protected final static String API_INDIA = "https://zpsdatain.zingplay.com";

	protected final static String API_TYPE_SINGLE = "/BCO/log_single.php?";
	protected final static String API_TYPE_BULK = "/BCO/log_bulk.php?";

	/**
	 * getSubStringSignature keeps only the last this many characters of a value for the signature
	 * key, so "abcdefgh" contributes "cdefgh".
	 */
	protected final static int LENGTH_SIGNATURE_SPLIT = 6;

	protected final static String APP_OS = "Android";
	protected final static String DEFAULT_PARTNER = "GSN";

	private final static String ACTION_LOGIN = "LOGIN";
	private final static String ACTION_SOURCE = "SOURCE";
	private final static String ACTION_INSTALL = "INSTALL";
	public final static String ACTION_STEP_START = "STEP_START";
	public final static String ACTION_STEP_PORTAL = "STEP_PORTALLISTGAME";
	private final static String ACTION_ACTIVE = "ACTIVE";
	private final static String ACTION_ALIVE = "ALIVE";

	public final static String LOG_LOAD_START="LOAD_START";
	public final static String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
	public final static String LOG_UPDATE_ERROR = "UPDATE_ERROR";
	public final static String LOG_LOGIN_START = "LOGIN_START";
	public final static String LOG_LOGIN_END = "LOGIN_END";
	public final static String LOG_JS_ERROR="JS_ERROR";
	public final static String LOG_LOAD_JS_END="LOADJS_END";
	public final static String LOG_GAME_STEP="GAME_STEP";
	public final static String LOG_SCREEN_VIEW="SCREEN_VIEW";
	public final static String LOG_CUSTOM = "CUSTOM_LOG";

	public final static String PARAM_BULK_JSON = "BulkJSON";
	public final static String PARAM_ACTION_TYPE = "ActionType";
	public final static String PARAM_ACTION_DATA = "ActionData";
	public final static String PARAM_ACTION_TIME = "ActionTime";

	public final static String SOURCE_FACEBOOK = "FB";
	public final static String SOURCE_GOOGLE = "GG";

	protected final static String KEY_SOURCE = "gsn_tracker_source_download";
	protected final static String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
	protected final static String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
	protected final static String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
	protected final static String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
	protected final static String KEY_SAVE_AAID = "gsn_tracker_key_aaid";

	/**
	 * filterString removes each entry: raw carriage return, line feed and pipe, plus the
	 * URL-encoded forms of backslash-r, backslash-n and pipe, so these never reach the query
	 * string.
	 */
	protected final static String[] FILTER_STRING = { "\r", "\n", "|", "%5Cr", "%5Cn", "%7C" };
	protected final static String FILTER_REPLACE = "";

	/**
	 * Both URLs are set by setLocation and end with '?', which is why generateParams starts
	 * without '&'.
	 */
	protected String urlSingleLog;
	protected String urlBulkLog;

	protected String gameDistributor = "";
	protected String gameName = "";
	protected String portalName = "";
	protected String portalDistributor = "";
	/**
	 * ANDROID_ID passed through formatString, or "uniqueId_error" if reading it failed; part of
	 * every signature key.
	 */
	protected String uniqueId;
	/**
	 * actionTime and actionType are per-send scratch values: each send method sets them and then
	 * builds its URL, and generateSingleCommon and the signatures read them, so the URL must be
	 * built before another send overwrites them.
	 */
	protected String actionTime;
	protected String actionType;

	protected String accountId;
	protected String accountName;
	protected String accountOpenID;
	protected String accountType;
	protected String appVersion;
	protected String nativeVersion;
	protected String jsVersion;
	protected String appOS;
	protected String osVersion;
	protected String deviceIP;
	protected String deviceModel;

	/**
	 * JSON text with SourceType, Source and referrer fields; built by setSource or restored by
	 * loadCache, and read by sendLogSource to append its keys as parameters.
	 */
	protected String sourceInfo;
	/**
	 * Same shape as sourceInfo but for the FB source, stored under KEY_SOURCE_FB.
	 */
	protected String sourceInfoFB;

	protected String packageName;
	protected String appStoreSource;
	protected String networkName;
	protected String networkOperator;

	/**
	 * Stays empty until getAAID or its background task calls setAAID, so logs sent before that
	 * carry an empty value and an empty signature part.
	 */
	protected String AAIDorIDFV;

	/**
	 * Millisecond time taken in initApp; attached to CUSTOM_LOG, SCREEN_VIEW and GAME_STEP logs.
	 */
	protected String sessionStartTime;

	/**
	 * Previous screen name and the time it was shown; sendLogScreenView sends them and then
	 * replaces them with the current screen.
	 */
	protected String lastScreenView = "";
	protected long lastTimeScreenView = 0;

	/**
	 * Milliseconds between ALIVE logs; clear sets 30000 and setTimeAliveInterval changes it.
	 */
	protected int _timeAliveInterval;
	/**
	 * True when loadCache found a saved source, which makes sendLogOpenApp send SOURCE again.
	 */
	protected boolean _isCacheSource;
	/**
	 * Guards startLogAlive so one instance runs at most one alive loop; _handlerAlive and
	 * _runnableAlive hold that loop so initTracker can remove it.
	 */
	protected boolean _isStartAliveLog;
	protected Handler _handlerAlive;
	protected Runnable _runnableAlive;

	protected Activity _activity;
	protected Context _context;
	private GSNInstallReferrer _installReferrer;
	protected boolean isAccountInfo = false;

	/**
	 * Static, so it survives initTracker replacing the instance and can be set before it; sent as
	 * StoreCountryCode.
	 */
	protected static String countryCode = "";

	private static ZPSTracker _inst = null;

	protected String useVPN = "0";

	public ZPSTracker() {
		// Puts every tracked field at its default before initApp fills in device data.
		clear();
	}

	public static void initTracker(Activity activity) {
		try {
			TrackerLog.LogI("initTracker " + SDK_VERSION_SHORT);
			// Each call replaces the singleton. The static API methods all go through _inst, so
			// calling them before this throws NullPointerException, which their catches mostly
			// swallow.
			// The replaced instance's alive loop stops with it; the next login starts a new one.
			if (_inst != null && _inst._handlerAlive != null) {
				_inst._handlerAlive.removeCallbacks(_inst._runnableAlive);
			}
			_inst = new ZPSTracker();
			// _inst is assigned before initApp because initApp's setLocation and getAAID reach the
			// instance through _inst.
			_inst.initApp(activity);
			_inst.initInstallReferrer();
			// loadCache reads _activity, so it must run after initApp has stored it.
			_inst.loadCache();
			BulkLogMgr.getInstance().init(activity);
			TrackerLog.LogI("initTracker success");
		} catch (Exception ex) {
			TrackerLog.LogI("initTracker error " + ex.getMessage());
		}
	}

	/**
	 * Picks the host from a GSNTracker location constant and rebuilds both endpoint URLs; before
	 * initTracker _inst is null and the catch only logs.
	 */
	public static void setLocation(int location) {
		try {
			String apiHost = "";
			// VN
			if (location == GSNTracker.LOCAL_VIETNAM)
				apiHost = API_PRODUCTION;
			else if (location == GSNTracker.LOCAL_SEA) // SEA
				apiHost = API_SEA;
			else if (location == GSNTracker.LOCAL_INDIA)
				apiHost = API_INDIA;
			else if (location == GSNTracker.LOCAL_BRAZIL)
				apiHost = API_LATAM;
			// A location outside 1..4 leaves apiHost empty, so the URLs become bare paths. initApp
			// sets location 1 by default.
			_inst.urlSingleLog = apiHost.concat(API_TYPE_SINGLE);
			_inst.urlBulkLog = apiHost.concat(API_TYPE_BULK);

			TrackerLog.LogD("APISingle " + location + " : " + _inst.urlSingleLog);
			TrackerLog.LogD("APIBulk " + location + " : " + _inst.urlBulkLog);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("changeAPI location error " + ex.getMessage());
		}
	}

	/**
	 * The stored listener receives each non-empty source passed to the install methods, before the
	 * SOURCE log is built.
	 */
	public static void setListener(IGSNListener listener_) {
		try {
			_inst.listener = listener_;
		} catch (Exception ex) {
			TrackerLog.LogD("setListener Error");
		}

	}

	/**
	 * Empty or null arguments keep the previous values; setGame also clears isAccountInfo, so
	 * account parameters are left out of later logs until loginGame runs again.
	 */
	public static void setGameInfo(String gameName_, String gameDistributor_, String version) {
		try {
			BulkLogMgr.getInstance().scanLog();
			_inst.setGame(gameName_, gameDistributor_, version);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("setGameInfo Error " + ex.getMessage());
		}
	}

	public static void setGameInfo(String gameName_) {
		try {
			BulkLogMgr.getInstance().scanLog();
			_inst.setGame(gameName_);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("changeGameInfo Error " + ex.getMessage());
		}
	}

	/**
	 * Only non-empty arguments replace the stored portal name and distributor; these feed every
	 * parameter list and signature.
	 */
	public static void setPortalInfo(String portalName, String portalDistributor) {
		try {

			_inst.setPortal(portalName, portalDistributor);
		} catch (Exception ex) {
			TrackerLog.LogD("setPortalInfo Error");
		}

	}

	public static void setNativeVersion(String value) {
		try {
			_inst.nativeVersion = value;
		} catch (Exception ex) {
			TrackerLog.LogD("setNativeVersion error ");
		}
		
	}

	public static void setJSVersion(String value) {
		try {
			_inst.jsVersion = value;
		} catch (Exception ex) {
			TrackerLog.LogD("setJSVersion error ");
		}
		
	}


	/**
	 * The alive runnable reads this field each time it reposts, so a change applies from the next
	 * cycle; the first delay uses the value when the loop starts.
	 */
	public static void setTimeAliveInterval(int interval) {
		try {

			_inst._timeAliveInterval = interval;
			TrackerLog.LogD("setTimeAliveInterval " + _inst._timeAliveInterval);
		} catch (Exception ex) {
			TrackerLog.LogD("setTimeAliveInterval Error");
		}

	}

	

	/**
	 * Works without _inst, so it may be called before initTracker.
	 */
	public static void setCountryCode(String _countryCode) {
		countryCode = _countryCode;
	}

	/**
	 * Has no catch, so it throws NullPointerException before initTracker.
	 */
	public static Activity getActivity() {
		return _inst.getCurrentActivity();
	}

	/**
	 * Removes the saved source, the first-open flag and the source-sent flag, so the next
	 * sendTracking sends INSTALL again and a new source can be logged; the FB keys and the saved
	 * advertising ID stay.
	 */
	public static void clearCache() {

		Activity activity = ZPSTracker.getActivity();
		SharedPreferences sharedpreferences = activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.remove(KEY_SOURCE);
		editor.remove(KEY_FIRST_OPEN);
		editor.remove(KEY_SOURCE_LOG);
		editor.commit();

	}

	/**
	 * Has no catch; before initTracker this throws NullPointerException.
	 */
	public static void sendTracking() {
		_inst.sendLogOpenApp();
	}

	/**
	 * A null or empty source is ignored; otherwise the listener hears it first and a SOURCE log
	 * with an empty SourceType follows, unless a SOURCE was already confirmed.
	 */
	public static void install(String source) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);
			_inst.setSource(source, "");
		} catch (Exception ex) {
			TrackerLog.LogD("Send LogSource Error " + ex.getMessage());
		}
	}

	/**
	 * Same as install but with SourceType SOURCE_GOOGLE.
	 */
	public static void installSource(String source) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);
			_inst.setSource(source, SOURCE_GOOGLE);
		} catch (Exception ex) {
			TrackerLog.LogD("Send LogSource Error " + ex.getMessage());
		}
	}

	/**
	 * Uses the FB storage keys and sent flag, so it is tracked apart from the other source.
	 */
	public static void installSourceFB(String source) {
		try {
			if (source == null || source.equals("")) {
				return;
			}
			_inst.callListener(source);
			_inst.setSourceFB(source);
		} catch (Exception ex) {
			TrackerLog.LogD("Send LogSource Error " + ex.getMessage());
		}
	}

	/**
	 * The three extra values go into the SOURCE JSON unencoded, while source itself is URL-encoded
	 * in setSource.
	 */
	public static void install(String source, String referrerClick, String appInstall, String instantLaunch) {
		try {
			if (source == null || source.equals("")) {
				return;
			}

			_inst.callListener(source);
			_inst.setSource(source, "", referrerClick, appInstall, instantLaunch);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("Send LogSource Error " + ex.getMessage());
		}
	}

	/**
	 * Signs and sends INSTALL with the given game and portal names in place of the stored ones,
	 * keeping the stored distributor and device data.
	 */
	public static void installGame(String gameName, String portalName, String portalDistributor) {
		try {
			_inst.sendLogInstallGameFromPortal(gameName, portalName, portalDistributor);
		} catch (Exception ex) {

			ex.printStackTrace();
			TrackerLog.LogE("installGame " + gameName + " error " + ex.getMessage());
		}
	}

	/**
	 * setGameInfo clears isAccountInfo, so this ACTIVE log has no account parameters.
	 */
	public static void activeGame(String gameName) {
		try {
			setGameInfo(gameName);
			_inst.sendLogActive();
		} catch (Exception ex) {

			ex.printStackTrace();
			TrackerLog.LogE("installGame " + gameName + " error " + ex.getMessage());
		}
	}

	/**
	 * setAccountInfo stores the account, sends LOGIN and starts the alive loop.
	 */
	public static void loginGame(String accountId, String accountType, String accountOpenID, String accountName) {

		try {

			_inst.setAccountInfo(accountId, accountType, accountOpenID, accountName);

		} catch (Exception ex) {
			TrackerLog.LogD("Send Login Error " + ex.getMessage());
		}
	}

	public static void logLoadStart() {
		try {
			_inst.sendLoadStart();
		} catch (Exception ex) {
			TrackerLog.LogD("logLoadStartError");
			
		}
	}

	/**
	 * true sends Message "SkipUpdate"; false sends an empty Message.
	 */
	public static void logLoadSuccess(boolean skipUpdate) {
		try {
			_inst.sendLoadSuccess(skipUpdate);
		} catch (Exception ex) {
			TrackerLog.LogD("logLoadSuccessError");
		}
	}

	public static void logUpdateError(String msg) {		
		try {
			_inst.sendUpdateError(msg);
		} catch (Exception ex) {
			TrackerLog.LogD("logLoadSuccessError");
		}
	}

	/**
	 * Goes into the bulk queue instead of an immediate request; the item carries only ActionType
	 * and ActionData.
	 */
	public static void logJSError(String fileName,String lineNo,String message) {
		try {
			JSONObject actionData = new JSONObject();
			actionData.put("FileName", fileName);
			actionData.put("LineNo", lineNo);
			actionData.put("Message",message);

			JSONObject jsonLogItem = new JSONObject();				
			jsonLogItem.put(PARAM_ACTION_TYPE, LOG_JS_ERROR);			
			jsonLogItem.put(PARAM_ACTION_DATA, actionData);
			ZPSTracker.addBulkLog(jsonLogItem.toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logJSError error " + ex.getMessage());
			
		}
	}

	public static void logGameStep(String stepName,String startOrEnd,String stepStatus,String duration,String extraData) {
		try {
			_inst.sendLogGameStep(stepName,startOrEnd,stepStatus,duration,extraData);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logJSError error " + ex.getMessage());
			
		}
	}
	
	public static void logScreenView(String screenName,String extraData) {
		try {
			_inst.sendLogScreenView(screenName,extraData);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logJSError error " + ex.getMessage());
			
		}
	}

	public static void logCustom(String logName,String extraData){
		try {
			_inst.sendLogCustom(logName,extraData);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logJSError error " + ex.getMessage());
			
		}
	}

	public static void logLoadJSEnd()
	{
		try {
			_inst.sendLogJSEnd();
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logLoadJSEnd error " + ex.getMessage());
			
		}
	}

	public static void logLoginStart(String loginAccType,String loginAccName)
	{
		try {
			_inst.sendLogLoginStart(loginAccType, loginAccName);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logLoginStart error " + ex.getMessage());
			
		}
	}

	

	public static void logLoginEnd(String loginAccType,String loginAccName,String status,String errorCd,String msg)
	{
		try {
			_inst.sendLogLoginEnd(loginAccType, loginAccName, status, errorCd, msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("logLoginStart error " + ex.getMessage());
			
		}
	}


	/**
	 * Forwards to BulkLogMgr.addLog with an empty portal, passing sessionId in the argument slot
	 * where addLogStepPortalList passes gameOrder.
	 */
	public static void addLogStepStart(String gameName,String gameDistributor,String status,String sessionId,String clientversion,String duration, String gameversion){
		try{			
			BulkLogMgr.getInstance().addLog(ZPSTracker.ACTION_STEP_START,gameName,"",gameDistributor,sessionId,status,clientversion,duration,gameversion);
		}catch(Exception ex){
			TrackerLog.LogD("addBulkLog error "+ ex.getMessage());
		}
	}

	public static void addLogStepPortalList(String gameName,String portal,String portalDistributor,String status,String gameOrder,String clientversion,String duration,String gameversion){
		try{			
			BulkLogMgr.getInstance().addLog(ZPSTracker.ACTION_STEP_PORTAL,gameName,portal,portalDistributor,gameOrder,status,clientversion,duration,gameversion);
		}catch(Exception ex){
			TrackerLog.LogD("addBulkLog error "+ ex.getMessage());
		}
	}

	public static void addBulkLog(String logItem){
		try{			
			BulkLogMgr.getInstance().addCustomLog(logItem);
		}catch(Exception ex){
			TrackerLog.LogD("addBulkLog error "+ ex.getMessage());
		}
	}

	/**
	 * logItem is used as the BulkJSON value, and generateBulkLogSignature expects it to be a JSON
	 * array whose elements each hold an ActionTime.
	 */
	public static void processBulkLog(String logItem){
		
		try {
			_inst.sendBulkLog(logItem);
		} catch (Exception e) {
			Log.e(SDK_VERSION, "logBulk " + e.getMessage());
		}
		
	}		

	/**
	 * Returns "" until the install referrer lookup has succeeded.
	 */
	public static String getReferrer() {
		return _inst.getReferrerURL();
	}

	public static String getReferrerParam(String key) {
		return _inst.getReferrerURLParam(key);
	}

	public static String getAppStoreSource() {		
		return _inst.getAppStoreInfo();
	}

	/**
	 * Lists the common parameters one per line by turning each '&' into a line break and dash.
	 */
	public static String getDebugInfo() {
		return _inst.getDebugZPSTrackerInfo();
	}

	public static void onResponseTrackerService(String action, String response) {
		try {
			_inst.onResponseService(action, response);
		} catch (Exception e) {
			Log.e(SDK_VERSION, "onResponseTrackerService " + e.getMessage());
		}

	}

	public static void onResponseTrackerPostService(String response) {
		try {
			_inst.onResponsePostService(response);
		} catch (Exception e) {
			Log.e(SDK_VERSION, "onResponseTrackerService " + e.getMessage());
		}

	}

	public Activity getCurrentActivity() {
		return this._activity;
	}

	/**
	 * Resets the account flag, versions and screen-view timing; gameDistributor falls back to
	 * DEFAULT_PARTNER rather than empty.
	 */
	protected void clear() {

		_activity = null;
		_context = null;
		_isStartAliveLog = false;

		gameDistributor = DEFAULT_PARTNER;
		gameName = "";
		appOS = "";
		appVersion = "";
		uniqueId = "";
		actionTime = "";
		actionType = "";

		accountId = "";
		accountName = "";
		accountOpenID = "";
		accountType = "";
		nativeVersion = "";
		jsVersion = "";

		_timeAliveInterval = 30 * 1000;
		lastScreenView="SCREEN_DEFAULT";
		// Starting the screen timer here makes the first TimeLastScreen count from construction.
		lastTimeScreenView=System.currentTimeMillis();
		
	}

	/**
	 * The source is saved before each SOURCE send and removed only after a result of 1, so a key
	 * found here means a previous send was not confirmed.
	 */
	protected void loadCache() {

		// Activity.getPreferences keys its file by the activity's class, so all flags here are
		// shared only across launches of that activity class.
		SharedPreferences sharedpreferences = _activity.getPreferences(Context.MODE_PRIVATE);
		_isCacheSource = sharedpreferences.contains(KEY_SOURCE);
		if (_isCacheSource) {
			// Get source cache
			sourceInfo = sharedpreferences.getString(KEY_SOURCE, "");
		}

	}

	protected void initApp(Activity activity) {
		// Sets the default endpoints first, so logs can be built even if setLocation is never
		// called.
		setLocation(GSNTracker.LOCAL_VIETNAM);
		_activity = activity;
		_context = _activity.getApplicationContext();

		appOS = APP_OS;
		sessionStartTime = String.valueOf(System.currentTimeMillis());

		try {
			uniqueId = formatString(Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID));
		} catch (Exception ex) {
			uniqueId = "uniqueId_error";
		}
		// May finish on a background thread after initApp returns.
		getAAID();

		TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		// Operator code and name as reported by the SIM network; both may be empty on devices
		// without telephony.
		networkOperator = formatString(manager.getNetworkOperator());
		networkName = formatString(manager.getNetworkOperatorName());
		osVersion = formatString(android.os.Build.VERSION.RELEASE);
		packageName = formatString(_context.getPackageName());
		deviceIP = formatString(getIPAddress());
		appStoreSource = formatString(getAppStoreInfo());
		// Manufacturer and model joined by '_' and used as is.
		deviceModel = android.os.Build.MANUFACTURER + "_" + android.os.Build.MODEL;

		// Reduced to "1" or "0" to match the useVPN parameter.
		useVPN = TrackerUtils.isVPNConnected(_context) ? "1" : "0";

		TrackerLog.LogD("AppStore Source: " + appStoreSource);
	}

	protected void initInstallReferrer() {
		_installReferrer = new GSNInstallReferrer(_context);
	}

	/**
	 * Any non-empty argument replaces the stored value and empty ones keep it, so partial updates
	 * are possible.
	 */
	protected void setGame(String gameName_, String gameDistributor_, String version) {
		isAccountInfo = false;
		if (gameName_ != null && !gameName_.equals("")) {
			gameName = gameName_;
		}

		if (gameDistributor_ != null && !gameDistributor_.equals("")) {
			gameDistributor = gameDistributor_;
		}

		if (version != null && !version.equals("")) {
			appVersion = version;
		}

		TrackerLog.LogD("GameInfo : " + gameName + " - " + gameDistributor + " - " + appVersion);
	}

	protected void setGame(String gameName_) {
		isAccountInfo = false;
		if (gameName_ != null && !gameName_.equals("")) {
			gameName = gameName_;
		}
		
	}

	protected void setPortal(String portalName, String portalDistributor) {
		if (portalName != null && !portalName.equals("")) {
			this.portalName = portalName;
		}
		if (portalDistributor != null && !portalDistributor.equals("")) {
			this.portalDistributor = portalDistributor;
		}
	}

	/**
	 * Nulls become empty strings so the parameter list never prints "null".
	 */
	protected void setAccountInfo(String accountID, String accountType, String openID, String accountName) {
		if (accountID == null)
			accountID = "";
		if (accountType == null)
			accountType = "";
		if (openID == null)
			openID = "";
		if (accountName == null)
			accountName = "";
		
		// isAccountInfo must be set before sendLogLogin so the LOGIN URL includes the account
		// parameters.
		this.isAccountInfo = true;
		this.accountType = accountType;
		this.accountOpenID = openID;
		try {		
			// The name is URL-encoded and then filtered, so an encoded pipe is removed: "a|b c"
			// becomes "a%7Cb+c" and then "ab+c"; if encoding fails the raw name is kept.
			this.accountName = filterString(URLEncoder.encode(accountName, "utf-8"));
		} catch (Exception ex) {
			this.accountName = accountName;
		}		
		this.accountId = accountID;
		sendLogLogin();
		startLogAlive();

	}

	/**
	 * Called from the cache path and from the executor thread; null is ignored, and an empty value
	 * is saved but the cache check skips it, so the next start looks the ID up again.
	 */
	protected void setAAID(String aaid) {
		if (aaid == null) {
			return;
		}
		try {
			AAIDorIDFV = formatString(aaid);
			TrackerLog.LogD("AAIDorIDFV: " + AAIDorIDFV);
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			// The raw ID is cached and formatted again on load, while the field holds the
			// formatted form.
			editor.putString(KEY_SAVE_AAID, aaid);
			editor.commit();
		} catch (Exception ex) {
			TrackerLog.LogD("setAAID Error " + ex.getMessage());

		}
	}

	/**
	 * Uses the cached advertising ID when present; otherwise runs the lookup on a single
	 * background thread, since AdvertisingIdClient.getAdvertisingIdInfo may not run on the main
	 * thread.
	 */
	private void getAAID() {
		AAIDorIDFV = "";
		TrackerLog.LogD("getAAID");

		SharedPreferences sharedpreferences = _activity.getPreferences(Context.MODE_PRIVATE);
		String aaidCache = sharedpreferences.getString(KEY_SAVE_AAID, "");
		if (aaidCache != null && !aaidCache.equals("")) {
			TrackerLog.LogD("AAID Cache: " + aaidCache);
			_inst.setAAID(aaidCache);
			return;
		}
		try {

			ExecutorService _executor = Executors.newSingleThreadExecutor();
			_executor.execute(() -> {
				try {
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
					String advertId = idInfo.getId();
					TrackerLog.LogD("AAID: " + advertId + " - " + idInfo.isLimitAdTrackingEnabled() + " - " + _context.getPackageName());
					_inst.setAAID(advertId);
				} catch (Exception ex) {
					ex.printStackTrace();
					TrackerLog.LogD("AAID Err-2 : " + ex.getMessage());
					_inst.setAAID("");
				}
			});
			// shutdown lets the queued lookup finish and then ends the thread.
			_executor.shutdown();
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("AAID Err-1 : " + ex.getMessage());
			_inst.setAAID("");
		}
	}

	/**
	 * Posts to the UI thread; nothing starts when _activity is null.
	 */
	protected void startLogAlive() {
		try {
			if (_activity != null) {

				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Runs on the UI thread, so _isStartAliveLog is checked and set on one
							// thread and repeated logins start only one alive loop. The loop
							// reposts itself until initTracker replaces this instance.
							if (!_isStartAliveLog) {
								TrackerLog.LogD("Start Log Alive");
								_runnableAlive = new Runnable() {
									@Override
									public void run() {
										processLogAlive();
										// Reposts itself with the current interval, so the loop
										// runs until the handler's callbacks are removed.
										_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
									}
								};
								// Created on the UI thread, so the handler runs the alive task on
								// the main looper.
								_handlerAlive = new Handler();
								_isStartAliveLog = true;
								_handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							TrackerLog.LogE("startLogAlive error " + ex.getMessage());
							// ignore all exception
						}
					}
				});

			}

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("startLogAlive Exception " + ex.getMessage());
		}
	}

	/**
	 * Queues an ALIVE item with empty ActionData into the bulk log rather than sending a request.
	 */
	protected void processLogAlive() {
		try {
			JSONObject jsonLogItem = new JSONObject();
			jsonLogItem.put(PARAM_ACTION_TYPE, ACTION_ALIVE);
			jsonLogItem.put(PARAM_ACTION_DATA, "");
			addBulkLog(jsonLogItem.toString());			
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("sendLogAlive error " + ex.getMessage());
		}
	}

	/**
	 * Key is the stored game, portal, distributor and uniqueId, then the last
	 * LENGTH_SIGNATURE_SPLIT characters of actionTime and the whole actionTime; it is hashed with
	 * MD5 and returned as "&sig=" plus 32 lowercase hex digits, or "md5_error_encrypt" on failure.
	 */
	protected String generateSingleSignature(String _actionType, String logSingle) {
		String result;
		String key = gameName + gameDistributor + portalName + portalDistributor + uniqueId + getSubStringSignature(actionTime) + actionTime;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The whole key is hashed as UTF-8 bytes.
			digest.update(key.getBytes("utf-8"));
			byte[] md5sum = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte byteData : md5sum) {
				// Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead
				// of a sign-extended value.
				String str = Integer.toHexString(byteData & 0xFF);
				// Pads single digits, so byte 0x0A becomes "0a" and each byte gives exactly two
				// characters.
				while (str.length() < 2) {
					str = "0" + str;
				}
				hexString.append(str);
			}
			result = hexString.toString();

		} catch (Exception ex) {
			TrackerLog.LogE("String-MD5 encrypt error");
			result = "md5_error_encrypt";
		}
		return "&sig=" + result;
	}

	/**
	 * Used by generateSingleCommon, so every standard single log is signed with the stored game
	 * and portal names.
	 */
	protected String generateSingleSignature() {
		return generateSingleSignature(gameName, portalName, portalDistributor);
	}

	protected String generateSingleSignature(String gameName_, String portalName_, String portalDistributor_) {
		String result;
		// Differs from the first overload: it uses the last six characters of AAIDorIDFV, so
		// "abcdefgh" adds "cdefgh", while an ID of six characters or fewer, including an empty
		// one, is used whole; the distributor always comes from the stored field.
		String key = gameName_ + gameDistributor + portalName_ + portalDistributor_ + uniqueId + getSubStringSignature(AAIDorIDFV) + actionTime;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes("utf-8"));
			byte[] md5sum = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte byteData : md5sum) {
				String str = Integer.toHexString(byteData & 0xFF);
				while (str.length() < 2) {
					str = "0" + str;
				}
				hexString.append(str);
			}
			result = hexString.toString();

		} catch (Exception ex) {
			TrackerLog.LogE("String-MD5 encrypt error");
			result = "md5_error_encrypt";
		}
		return "&sig=" + result;
	}

	/**
	 * Concatenates the ActionTime of every array element in order, so items with times "100" and
	 * "250" give "100250", then hashes it with the same fields and MD5 steps as the single
	 * signature.
	 */
	protected String generateBulkLogSignature(String logBulk) {
		String result;
		String listActionTime = "";
		try {
			// Input that is not a JSON array leaves listActionTime empty, so the signature covers
			// only the common fields.
			JSONArray jsonArray = new JSONArray(logBulk);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
				listActionTime += jsonObject.getString(PARAM_ACTION_TIME);
			}
		} catch (Exception ex) {
			// keep the action times collected so far
		}
		String key = gameName + gameDistributor + portalName + portalDistributor + uniqueId + getSubStringSignature(AAIDorIDFV) + listActionTime;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(key.getBytes("utf-8"));
			byte[] md5sum = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte byteData : md5sum) {
				String str = Integer.toHexString(byteData & 0xFF);
				while (str.length() < 2) {
					str = "0" + str;
				}
				hexString.append(str);
			}
			result = hexString.toString();

		} catch (Exception ex) {
			TrackerLog.LogD("String-MD5 encrypt error");
			result = "md5_error_encrypt";
		}
		return "&sig=" + result;
	}

	/**
	 * The short form leaves the three referrer fields empty.
	 */
	protected void setSource(String value, String sourceType) {
		setSource(value, sourceType, "", "", "");
	}

	/**
	 * Source is URL-encoded and the referrer fields are stored as given; sendLogSource later
	 * appends each JSON key as a query parameter.
	 */
	protected void setSource(String value, String sourceType, String referrerClick, String appInstall, String instantLaunch) {
		try {
			JSONObject jsonSource = new JSONObject();
			jsonSource.put("SourceType", sourceType);
			jsonSource.put("Source", URLEncoder.encode(value, "utf-8"));
			jsonSource.put("ReferrerClick", referrerClick);
			jsonSource.put("AppInstall", appInstall);
			jsonSource.put("InstantLaunch", instantLaunch);
			sourceInfo = jsonSource.toString();
			sendLogSource();
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("Create SourceInfo error " + ex.getMessage());
		}
		
	}

	/**
	 * commit writes synchronously, so the source is on disk before the request leaves.
	 */
	protected void saveSource() {
		try {
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(KEY_SOURCE, sourceInfo);
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("saveSource cache error " + ex.getMessage());
		}
	}

	/**
	 * Runs after a confirmed SOURCE: drops the cached source and sets KEY_SOURCE_LOG, which stops
	 * all later SOURCE sends.
	 */
	protected void removeSource() {
		try {
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(KEY_SOURCE);
			editor.putBoolean(KEY_SOURCE_LOG, true);
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("removeSource cache error " + ex.getMessage());
		}
	}

	/**
	 * A read failure returns false, so the send goes ahead instead of being skipped.
	 */
	protected boolean checkSourceLogged() {
		try {
			SharedPreferences sharedpreferences = _activity.getPreferences(Context.MODE_PRIVATE);
			return sharedpreferences.getBoolean(KEY_SOURCE_LOG, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the same JSON shape as setSource with SourceType SOURCE_FACEBOOK and empty referrer
	 * fields.
	 */
	protected void setSourceFB(String value) {
		try {
			JSONObject jsonSource = new JSONObject();
			jsonSource.put("SourceType", SOURCE_FACEBOOK);
			jsonSource.put("Source", URLEncoder.encode(value, "utf-8"));
			jsonSource.put("ReferrerClick", "");
			jsonSource.put("AppInstall", "");
			jsonSource.put("InstantLaunch", "");

			sourceInfoFB = jsonSource.toString();
			sendLogSourceFB();

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("setSourceFB Error " + ex.getMessage());
		}
	}

	/**
	 * Written before sending, like saveSource.
	 */
	protected void saveSourceFB() {

		try {
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(KEY_SOURCE_FB, sourceInfoFB);
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("saveSourceFB error " + ex.getMessage());
		}
	}

	/**
	 * After a confirmed FB source, removes the saved copy and sets KEY_SOURCE_FB_LOG so it is not
	 * sent again.
	 */
	protected void removeSourceFB() {
		try {
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.remove(KEY_SOURCE_FB);
			editor.putBoolean(KEY_SOURCE_FB_LOG, true);
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("removeSourceFB error " + ex.getMessage());
		}
	}

	protected boolean checkSourceLoggedFB() {
		try {
			SharedPreferences sharedpreferences = _activity.getPreferences(Context.MODE_PRIVATE);
			return sharedpreferences.getBoolean(KEY_SOURCE_FB_LOG, false);
		} catch (Exception ex) {

		}
		return false;
	}

	/**
	 * Sends INSTALL while the first-open flag is still true, then ACTIVE, then any cached source;
	 * the flag clears only after a result of 1, so an unconfirmed INSTALL is sent again on the
	 * next open.
	 */
	protected void sendLogOpenApp() {
		boolean isFirstOpen = checkFirstOpenApp();
		if (isFirstOpen) {
			// First time open app
			sendLogInstall();
		}

		sendLogActive();

		if (_isCacheSource) {
			// Install From Source.
			sendLogSource();
		}
	}

	protected void sendLogInstall() {
		try {
			// Millisecond time as a string; read by the parameter list and the signature.
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = ACTION_INSTALL;
			sendSingleLog(ACTION_INSTALL, generateSingleCommon());
			qcLog(ACTION_INSTALL);

		} catch (Exception ex) {
			TrackerLog.LogD("SendLogInstall Exception " + ex.getMessage());
		}
	}

	/**
	 * Builds the URL by hand so the given names appear both in the parameters and in the
	 * signature.
	 */
	protected void sendLogInstallGameFromPortal(String gameName_, String portalName_, String portalDistributor_) {
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = ACTION_INSTALL;
			String urlParam = urlSingleLog + generateParams(gameName_, portalName_, portalDistributor_) + generateParam(PARAM_ACTION_TYPE, actionType) + generateParam(PARAM_ACTION_TIME, actionTime) + generateSingleSignature(gameName_, portalName_, portalDistributor_);
			sendSingleLog(ACTION_INSTALL, urlParam);
			TrackerLog.QC("Action = " + ACTION_INSTALL + ", AppName = " + gameName_ + ", PartnerID = " + gameDistributor + ", Version = " + appVersion);

		} catch (Exception ex) {
			TrackerLog.LogD("sendLogInstallGameFromPortal Exception " + ex.getMessage());
		}
	}

	protected void sendLogActive() {
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = ACTION_ACTIVE;
			sendSingleLog(ACTION_ACTIVE, generateSingleCommon());
		} catch (Exception ex) {
			TrackerLog.LogD("sendLogActiveApp Exception " + ex.getMessage());
		}
	}

	/**
	 * Returns early once a SOURCE has been confirmed; otherwise the source is saved before
	 * sending, so loadCache can resend it on a later start if no confirmation arrives.
	 */
	protected void sendLogSource() {
		try {
			if (checkSourceLogged()) {
				return;
			}
			saveSource();
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = ACTION_SOURCE;
			String logSource = generateSingleCommon();
			JSONObject jsonSource = new JSONObject(sourceInfo);
			Iterator<String> keys = jsonSource.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Values are appended as stored in the JSON; only Source was URL-encoded in
				// setSource.
				logSource += "&" + key + "=" + jsonSource.getString(key);
			}
			sendSingleLog(ACTION_SOURCE, logSource);
		} catch (Exception ex) {
			TrackerLog.LogD("SendLogSource Exception " + ex.getMessage());
		}
	}

	protected void sendLogSourceFB() {
		try {
			if (checkSourceLoggedFB()) {
				return;
			}
			saveSourceFB();
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = ACTION_SOURCE;
			String logSourceFB = generateSingleCommon();
			JSONObject jsonSource = new JSONObject(sourceInfoFB);
			Iterator<String> keys = jsonSource.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				logSourceFB += "&" + key + "=" + jsonSource.getString(key);
			}
			// The extra SOURCE_FACEBOOK argument goes to TrackerServices; onResponseService
			// expects the reply's action as SOURCE followed by SOURCE_FACEBOOK to clear the FB
			// flag.
			sendSingleLog(ACTION_SOURCE, SOURCE_FACEBOOK, logSourceFB);
		} catch (Exception ex) {
			TrackerLog.LogD("SendLogSource Exception " + ex.getMessage());
		}
	}

	protected void sendLogLogin() {
		try {
			actionTime = String.valueOf(System.currentTimeMillis());
			actionType = ACTION_LOGIN;
			sendSingleLog(ACTION_LOGIN, generateSingleCommon());
			qcLog(ACTION_LOGIN);
		} catch (Exception ex) {
			TrackerLog.LogD("SendLogLogin Exception " + ex.getMessage());
		}

	}
	
	protected  void sendLoadStart() {		
		sendLoadStart("");
	}

	/**
	 * The message is wrapped in a JSON object and appended raw as ActionData; generateActionData
	 * drops it if it is not valid JSON, and a null msg skips it.
	 */
	protected  void sendLoadStart(String msg) {
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_START;

            String urlParam = generateSingleCommon();
			if(msg!=null)
			{
				try
				{
					JSONObject  actionData = new JSONObject();
					actionData.put("Message", msg);
					urlParam += generateActionData(actionData.toString());
				}
				catch(Exception ex)
				{
					//ignore
				}
			}
            sendSingleLog(actionType, urlParam);

        }
        catch (Exception ex)
        {
			ex.printStackTrace();
			TrackerLog.LogE("sendLoadStart Exception " + ex.getMessage());
        }
	}

	/**
	 * Same request shape as sendLoadStart with action LOAD_SUCCESS.
	 */
	protected void sendLoadSuccess(String msg){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_SUCCESS;

            String urlParam = generateSingleCommon();
			if(msg!=null)
			{
				try
				{
					JSONObject  actionData = new JSONObject();
					actionData.put("Message", msg);
					urlParam += generateActionData(actionData.toString());
				}
				catch(Exception ex)
				{
					//ignore
				}
			}
			
            sendSingleLog(actionType, urlParam);

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendLoadSuccess Exception " + ex.getMessage());
        }
	}

	protected void sendLoadSuccess(boolean skipUpdate){
		sendLoadSuccess(skipUpdate?"SkipUpdate":"");

	}

	protected void sendUpdateError(String msg) {
		sendUpdateError(msg,"");
	}


	/**
	 * A null msg makes JSONObject.put remove the Message key, so ActionData then holds only
	 * ErrorCode.
	 */
	protected void sendUpdateError(String msg,String errCode) {
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_UPDATE_ERROR;

            String urlParam = generateSingleCommon();
			try
			{
				JSONObject  actionData = new JSONObject();
				actionData.put("Message", msg);
				actionData.put("ErrorCode", errCode);
				urlParam += generateActionData(actionData.toString());
			}
			catch(Exception ex)
			{
				//ignore
			}
            sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendUpdateError Exception " + ex.getMessage());
        }
	}
	
	/**
	 * Name and extra data go through formatString, so null becomes empty and the values are
	 * filtered and URL-encoded.
	 */
	protected void sendLogCustom(String name,String extraData){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;
			String urlParam = generateSingleCommon();
              
			urlParam +="&SessionStartTime="+sessionStartTime;
			urlParam +="&LogName="+formatString(name);
			urlParam +="&ExtraData="+formatString(extraData);

			sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendUpdateError Exception " + ex.getMessage());
        }
	}

	/**
	 * TimeLastScreen is the milliseconds since the previous screen view or since clear(): a
	 * previous view at 5000 and this one at 12500 give 7500.
	 */
	protected void sendLogScreenView(String screenName,String extraData){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_SCREEN_VIEW;
			long curTimeView=System.currentTimeMillis();
            String urlParam = generateSingleCommon();
                   
			urlParam +="&SessionStartTime="+sessionStartTime;
			urlParam +="&ScreenName="+formatString(screenName);
			urlParam +="&LastScreen="+formatString(lastScreenView);
			urlParam +="&TimeLastScreen="+(curTimeView-lastTimeScreenView);
			urlParam +="&ExtraData="+formatString(extraData);


			// The raw screen name is stored and only formatted when it is sent as LastScreen on
			// the next view.
			lastScreenView=screenName;
			lastTimeScreenView=curTimeView;

			sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendUpdateError Exception " + ex.getMessage());
        }
	}


	/**
	 * All five step values are formatted, so nulls are sent as empty parameters.
	 */
	protected void sendLogGameStep(String stepName,String startOrEnd,String stepStatus,String duration,String extraData){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_GAME_STEP;

            String urlParam = generateSingleCommon();
                   
        	urlParam +="&SessionStartTime="+sessionStartTime;
			urlParam +="&StepName="+formatString(stepName);
			urlParam +="&StartOrEnd="+formatString(startOrEnd);
			urlParam +="&StepStatus="+formatString(stepStatus);
			urlParam +="&Duration="+formatString(duration);
			urlParam +="&ExtraData="+formatString(extraData);
            sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendUpdateError Exception " + ex.getMessage());
        }
	}

	protected void sendLogJSEnd(){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_JS_END;

            String urlParam = generateSingleCommon();
			
            sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendLogJSEnd Exception " + ex.getMessage());
        }
	}

	/**
	 * Type and name are formatted and added after the common parameters.
	 */
	protected void sendLogLoginStart(String type,String name){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_START;

            String urlParam = generateSingleCommon();
			urlParam +="&LoginAccountType="+formatString(type);
			urlParam +="&LoginAccountName="+formatString(name);
                   
            sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendLogLoginStart Exception " + ex.getMessage());
        }
	}

	/**
	 * Every argument is formatted, so null arguments appear as empty parameters.
	 */
	protected void sendLogLoginEnd(String type,String name,String status,String errorCode,String msg){
		try
        {            
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_END;

            String urlParam = generateSingleCommon();
			urlParam +="&LoginAccountType="+formatString(type);
			urlParam +="&LoginAccountName="+formatString(name);
			urlParam +="&Status="+formatString(status);
			urlParam +="&ErrorCode="+formatString(errorCode);
			urlParam +="&Message="+formatString(msg);
                   
            sendSingleLog(actionType, urlParam);       

        }
        catch (Exception ex)
        {
            TrackerLog.LogD("sendLogLoginEnd Exception " + ex.getMessage());
        }
	}

	protected String generateCommonParams() {
		return generateParams(gameName, portalName, portalDistributor);
	}

	/**
	 * Values are inserted as stored: device fields were formatted in initApp, while game, portal
	 * and version strings go in unencoded; account parameters are added only while isAccountInfo
	 * is true.
	 */
	protected String generateParams(String gameName_, String portalName_, String portalDistributor_) {
		StringBuilder params = new StringBuilder();
		// first parameter directly follows the '?' of the endpoint URL
		params.append("PortalName=" + portalName_);
		params.append(generateParam("PortalDistributor", portalDistributor_));
		params.append(generateParam("GameName", gameName_));		
		params.append(generateParam("GameDistributor", gameDistributor));
		params.append(generateParam("VersionApp", appVersion));
		params.append(generateParam("VersionSDK", SDK_VERSION_SHORT));
		params.append(generateParam("VersionNative", nativeVersion));
		params.append(generateParam("VersionJS", jsVersion));
		params.append(generateParam("UniqueID", uniqueId));
		params.append(generateParam("AppOS", appOS));
		params.append(generateParam("OSVersion", osVersion));
		params.append(generateParam("AAIDorIDFV", AAIDorIDFV));
		params.append(generateParam("PackageName", packageName));
		params.append(generateParam("IP", deviceIP));
		params.append(generateParam("DeviceModel", deviceModel));
		params.append(generateParam("NetworkOperator", networkOperator));
		params.append(generateParam("NetworkName", networkName));
		params.append(generateParam("AppStore", appStoreSource));		
		params.append(generateParam("StoreCountryCode", countryCode));
		params.append(generateParam("useVPN", useVPN));

		if(isAccountInfo)
		{
			params.append(generateParam("AccountID", accountId));
			params.append(generateParam("AccountType", accountType));
			params.append(generateParam("AccountName", accountName));
			params.append(generateParam("OpenAccount", accountOpenID));
		}
	
		return params.toString();
	}

	/**
	 * Full GET URL for a single log; the caller must set actionType and actionTime first, since
	 * both the parameters and the signature read them.
	 */
	protected String generateSingleCommon() {
		return urlSingleLog + generateCommonParams() + generateParam(PARAM_ACTION_TYPE, actionType) + generateParam(PARAM_ACTION_TIME, actionTime) + generateSingleSignature();
	}

	/**
	 * POST body for a bulk log: it has no host because urlBulkLog is passed separately, and
	 * BulkJSON is inserted unencoded.
	 */
	protected String generateBulkCommon(String logBulk) {
		return generateCommonParams() + generateParam(PARAM_BULK_JSON, logBulk) + generateBulkLogSignature(logBulk);
	}

	/**
	 * Returns "&ActionData=" plus the text only if it parses as a JSON object; otherwise returns
	 * "" so invalid data is dropped.
	 */
	protected String generateActionData(String data){
		try
		{
			new JSONObject(data) ;
			return "&"+PARAM_ACTION_DATA+"="+data;
		}
		catch(Exception ex){
			return "";
		}
		
	}

	/**
	 * The URL is built on the caller's thread and TrackerServices is started on the UI thread;
	 * nothing is sent while _activity is null.
	 */
	protected void sendSingleLog(String actionType, String logSingle) {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(logSingle, actionType);
						} catch (Exception ex) {
							ex.printStackTrace();
							TrackerLog.LogE("sendSingleLog Thread Exception " + ex.getMessage());
						}
					}
				});

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("sendSingleLog Exception " + ex.getMessage());
		}
	}

	/**
	 * Same as the two-argument form but passes packageName_ as a third argument; the caller shown
	 * passes SOURCE_FACEBOOK.
	 */
	protected void sendSingleLog(String actionType, String packageName_,String logSingle) {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerServices().execute(logSingle, actionType, packageName_);
						} catch (Exception ex) {
							ex.printStackTrace();
							TrackerLog.LogE("sendSingleLog Thread Exception " + ex.getMessage());
						}
					}
				});

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("sendSingleLog Exception " + ex.getMessage());
		}
	}

	/**
	 * generateBulkCommon runs inside the UI-thread task, so the parameters and signature use the
	 * field values at that moment, not when the batch was handed in.
	 */
	protected void sendBulkLog(String logBulk) {
		try {
			if (_activity != null) {
				_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							new TrackerPostServices().execute(urlBulkLog, generateBulkCommon(logBulk));
						} catch (Exception ex) {
							TrackerLog.LogD("sendLogBulk Thread Exception " + ex.getMessage());
						}
					}
				});

			}
		} catch (Exception ex) {
			TrackerLog.LogD("sendLogBulk Exception " + ex.getMessage());
		}
	}

	protected void qcLog(String _actionType) {
		// Writes a QC line with the stored game name, distributor and version.
		TrackerLog.QC("Action = " + _actionType + ", AppName = " + gameName + ", PartnerID = " + gameDistributor + ", Version = " + appVersion);
	}

	protected String generateParam(String key, String value) {
		return "&" + key + "=" + value;
	}

	/**
	 * Set by setListener and used only by callListener; null means no callback.
	 */
	private IGSNListener listener;

	protected void callListener(String source) {
		if (listener != null) {
			listener.onInstallReferrer(source);
		}
	}

	/**
	 * Removes each filter string in turn and repeats while it is still present, because a removal
	 * can join pieces into a new match: "%7%7CC" becomes "%7C" and then "". Null is returned
	 * unchanged.
	 */
	protected String filterString(String value) {
		String svalue = value;
		if (value == null)
			return value;
		try {

			for (int i = 0; i < FILTER_STRING.length; i++) {
				String filter = FILTER_STRING[i];
				while (value.indexOf(filter) > -1) {
					value = value.replace(filter, FILTER_REPLACE);
				}
			}
		} catch (Exception ex) {
			value = svalue;

			TrackerLog.LogD("FilterString error !");
		}
		return value;
	}

	/**
	 * null becomes "", then the value is filtered and URL-encoded, so "a b\n" becomes "a b" and
	 * then "a+b"; a failure prefixes "filter_" or "exception_" instead of dropping the value.
	 */
	protected String formatString(String value) {
		if (value == null)
			value = "";
		try {
			value = filterString(value);
		} catch (Exception ex) {
			value = "filter_" + value;
		}

		try {
			value = URLEncoder.encode(value, "utf-8");
		} catch (Exception ex) {
			value = "exception_" + value;
		}

		return value;
	}

	/**
	 * The default true means first open until firstOpenSuccess writes false; a read failure
	 * returns false so INSTALL is not sent.
	 */
	protected boolean checkFirstOpenApp() {
		try {
			SharedPreferences sharedpreferences = _activity.getPreferences(Context.MODE_PRIVATE);
			return sharedpreferences.getBoolean(KEY_FIRST_OPEN, true);
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("checkFirstOpenApp error " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Called only when an INSTALL reply has Result 1.
	 */
	protected void firstOpenSuccess() {
		try {
			SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean(KEY_FIRST_OPEN, false);
			editor.commit();

		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogE("save cache first open success error " + ex.getMessage());
		}
	}

	/**
	 * The referrer object is created in initInstallReferrer; until it reports success this returns
	 * "".
	 */
	protected String getReferrerURL() {
		if (_installReferrer != null && _installReferrer.isGetReferrerSuccess()) {

			return _installReferrer.getReferrer();
		}
		return "";
	}

	protected String getReferrerURLParam(String key) {
		if (_installReferrer != null && _installReferrer.isGetReferrerSuccess()) {
			return _installReferrer.getKeyReferrerParam(key);
		}
		return "";

	}

	/**
	 * From Android R on, uses getInstallSourceInfo, and before that getInstallerPackageName;
	 * returns the installer's package name, or a marker whose suffix 0 or 1 tells which branch
	 * produced it.
	 */
	protected String getAppStoreInfo() {
		try {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				try {
					InstallSourceInfo installSourceInfo = _activity.getPackageManager().getInstallSourceInfo(_activity.getPackageName());
					if (installSourceInfo != null) {
						String installPackageName = installSourceInfo.getInstallingPackageName();
						if (installPackageName == null || installPackageName.equals("")) {
							return "empty-0";
						}
						return installPackageName;
					} else {
						return "none-0";
					}

				} catch (Exception e) {
					e.printStackTrace();
					return "error-0";
				}
			} else {
				try {
					String installInfo = _activity.getPackageManager().getInstallerPackageName(_activity.getPackageName());
					if (installInfo == null || installInfo.equals("")) {
						return "empty-1";
					} else {
						return installInfo;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "error-1";
				}

			}
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * Returns the first non-loopback IPv4 address (a 4-byte address) found across all interfaces,
	 * or "" if none is found or the lookup fails.
	 */
	protected String getIPAddress() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && (address.getAddress().length == 4)) {
						TrackerLog.LogD("getIPAddress: " + address.getHostAddress());
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			TrackerLog.LogD("getIPAddress error " + ex.getMessage());
		}
		return "";
	}

	/**
	 * Values of six characters or fewer are returned whole.
	 */
	protected String getSubStringSignature(String value) {
		if (value.length() > LENGTH_SIGNATURE_SPLIT)
			return value.substring(value.length() - LENGTH_SIGNATURE_SPLIT, value.length());

		return value;
	}

	/**
	 * Shows only the common parameters, with no action, time or signature.
	 */
	protected String getDebugZPSTrackerInfo() {
		return generateCommonParams().replace("&", "\n- ");
	}

	/**
	 * Parses "Result" from the JSON reply; 999 marks an unreadable reply. A result of 1 sets the
	 * first-open flag for INSTALL or marks the matching source as sent; any other result changes
	 * nothing, so those logs are sent again later.
	 */
	public void onResponseService(String _action, String response) {
		TrackerLog.LogD("onResponseService with action " + _action + " : " + response);
		JSONObject result = null;
		int resultCode = 999;
		try {
			result = new JSONObject(response);
			resultCode = Integer.valueOf(result.getString("Result"));
		} catch (JSONException e) {
			result = null;
		}
		if (result != null && resultCode != 999) {
			if (_action.equalsIgnoreCase(ACTION_INSTALL)) {
				if (resultCode == 1) {
					firstOpenSuccess();
				}
			} else if (_action.equalsIgnoreCase(ACTION_SOURCE + SOURCE_FACEBOOK)) {
				if (resultCode == 1) {
					removeSourceFB();
				}

			} else if (_action.equalsIgnoreCase(ACTION_SOURCE)) {
				if (resultCode == 1) {
					removeSource();
				}
			}
		}
	}

	/**
	 * Bulk replies are only logged; nothing is retried or cleared here.
	 */
	public void onResponsePostService(String response) {
		TrackerLog.LogD("onResponse Bulk Log : " + response);
	}
}
