/*
 * Builds and sends analytics requests for an app through one static instance. initTracker creates
 * that instance, reads device, network and package details into URL-encoded fields, and selects a
 * regional endpoint set through changeLocalURL. Callers then set the partner and app info before
 * logging. logCustom builds a GET URL signed with an MD5 hex digest of session fields and hands it
 * to a background thread, while logClientCustom posts a form body signed with HMAC-SHA256. Static
 * methods other than logClientCustom use _inst without creating it, so initTracker must run first;
 * the exception that a missing instance causes is caught and logged.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GSNTrackerServices extends GSNTracker {

    /**
     * The shared instance whose fields every static entry point reads or writes; only initTracker,
     * and logClientCustom when this is null, create it.
     */
    private static GSNTrackerServices _inst = null;

    /**
     * Session state shared by the signing and URL-building methods: initApp stores the device
     * fields already URL-encoded, while partnerId and appOS are stored raw.
     */
    protected String sessionStartTime;
    /**
     * Milliseconds as a string, set once per action; generateActionTime feeds its trailing digits
     * into every signature.
     */
    protected String actionTime;
    protected String actionType;
    protected String appName;
    protected String appOS;
    protected String appVersion;
    protected String urlRequest;
    protected String urlLog;
    protected String partnerId;
    protected String uniqueId;
    protected String deviceIP;
    protected String osVersion;
    protected String deviceInfo;
    protected String signature;
    protected String deviceModel;
    protected String AAIDorIDFV;
    protected String networkOperator;
    protected String networkName;
    protected String packageName;
    /**
     * Set only by changeLocalURL, because clear leaves it null, and used as the base of the URL
     * that sendLogCustom builds.
     */
    protected String urlDirect;


    protected Context _context;

    public GSNTrackerServices(){
        // Initialize
        clear();
    }

    /**
     * Replaces any existing instance, so partner and app info set earlier return to their defaults
     * and must be set again; the region always resets to Vietnam.
     */
    public static void initTracker(Context context) {
        try {
            TrackerLog.LogD(SDK_VERSION);

            _inst = new GSNTrackerServices();
            _inst.initApp(context);
            // This call is what first gives urlDirect a value.
            changeLocalURL(LOCAL_VIETNAM);

        } catch (Exception e) {
            TrackerLog.LogD("initTrackerServices error " + e.getMessage());
        }
    }

    /**
     * Picks one of five endpoint sets; an unknown code leaves the current URLs unchanged but still
     * sets _testSDK to false, and a null instance throws at the first assignment, which the catch
     * below handles.
     */
    public static void changeLocalURL(int localURL){

        try {
            // Test mode depends only on the region code, so switching to any other region turns it
            // off.
            boolean isTestSdk = (localURL == LOCAL_TEST);
            _inst._testSDK = isTestSdk;

            switch (localURL) {

                case LOCAL_TEST:
                {
                    _inst.urlRequest = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
                }
                break;

                case LOCAL_VIETNAM:
                {
                    _inst.urlRequest = "https://stats-one.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://stats-one.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://stats-one.example/TrackClickInstall/log_directstep.php?";
                }
                break;

                case LOCAL_SEA:
                {
                    _inst.urlRequest = "https://stats-two.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://stats-two.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://stats-two.example/TrackClickInstall/log_directstep.php?";
                }
                break;

                case LOCAL_INDIA:
                {
                    _inst.urlRequest = "https://stats-three.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://stats-three.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://stats-three.example/TrackClickInstall/log_directstep.php?";
                }
                break;

                case LOCAL_BRAZIL:
                {
                    _inst.urlRequest = "https://stats-four.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://stats-four.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://stats-four.example/TrackClickInstall/log_directstep.php?";
                }
                break;

            }

            TrackerLog.LogD("changeLocalURL " + localURL + " : " + _inst.urlRequest);
        }catch (Exception e){
            TrackerLog.LogD("changeLocalURL Error");
        }
    }

    public static void setPartnerID(String partnerID){
        try {
            _inst.partnerId = partnerID;
        }catch (Exception e){
            TrackerLog.LogD("setPartnerId Error");
        }
    }

    public static void setAppInfo(String appName, String appVersion) {
        try {
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            // appOS comes from the APP_OS constant, not from the caller, and stays empty until
            // this runs because clear resets it.
            _inst.appOS = APP_OS;
        }catch (Exception e){
            TrackerLog.LogD("setAppInfo Error");
        }
    }

    /**
     * sendLogCustom catches its own exceptions, so this catch mainly covers a null instance when
     * initTracker has not run.
     */
    public static void logCustom(String logName, String logData) {
        try {
            _inst.sendLogCustom(logName, logData);
        }catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    /**
     * Fire-and-forget form POST: each execute starts its own single-thread executor and runs one
     * request on it.
     */
    private static class TrackerPostServices {
        public void execute(String url, String postDataString) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                try {
                    String result = performHttpPostRequest(url, postDataString);
                    // The response body, or an empty string on an I/O failure, is only logged;
                    // nothing goes back to the caller.
                    onResponsePostService(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    onResponsePostService("");
                }
            });
            // shutdown does not cancel the task already submitted; it only refuses new ones, so
            // the thread exits once the request finishes.
            executorService.shutdown();
        }

        /**
         * Writes the UTF-8 body, then reads the reply line by line, dropping line breaks so a
         * multi-line reply comes back joined. An error status makes getInputStream throw
         * IOException, which execute turns into an empty result.
         */
        private String performHttpPostRequest(String urlString, String postDataString) throws IOException {
            HttpURLConnection urlConnection = null;
            try {
                // Tạo một đối tượng URL từ chuỗi URL
                TrackerLog.LogD("TrackerService POST " + urlString);

                URL url = new URL(TrackerUtils.trackerURL(urlString));
                // Mở kết nối HTTP
                urlConnection = (HttpURLConnection) url.openConnection();
                // Thiết lập phương thức POST
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true); // Cho phép gửi dữ liệu
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

                // Chuyển đổi chuỗi dữ liệu về byte array trước khi gửi đi
                byte[] postData = postDataString.getBytes(Charset.forName("UTF-8"));
                // Closing the output stream completes the request body before the response is
                // read.
                try (OutputStream os = urlConnection.getOutputStream()) {
                    os.write(postData);
                }

                // Đọc phản hồi từ server
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            } finally {
                // Đóng kết nối
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        private void onResponsePostService(String result) {
            TrackerLog.LogD("TrackerPostService Result: " + result);
        }
    }


    /**
     * Inner GET sender used by sendLogDebug. Each response is forwarded to onResponseService under
     * the action type, or under the action type plus the unique action.
     */
    private class TrackerServices {
        private String actionType = "";
        private String uniqueAction = "";

        public void execute(String url, String actionType) {
            // These fields feed only the debug line in performHttpGetRequest; the lambda uses the
            // method parameters, not the fields.
            this.actionType = actionType;
            this.uniqueAction = "";
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                try {
                    String result = performHttpGetRequest(url);
                    onResponseService(actionType, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    onResponseService(actionType, "");
                }
            });
            executorService.shutdown();
        }

        /**
         * Works like the two-argument form, but reports under the joined key, e.g. "login" and
         * "_42" report as "login_42".
         */
        public void execute(String url, String actionType, String uniqueAction) {
            this.actionType = actionType;
            this.uniqueAction = uniqueAction;
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(() -> {
                try {
                    String result = performHttpGetRequest(url);
                    onResponseService(actionType + uniqueAction, result);
                } catch (IOException e) {
                    e.printStackTrace();
                    onResponseService(actionType + uniqueAction, "");
                }
            });
            executorService.shutdown();
        }

        /**
         * Uses the same read loop as the POST path, so lines are joined without separators.
         */
        private String performHttpGetRequest(String urlString) throws IOException {
            HttpURLConnection urlConnection = null;
            try {
                // Tạo một đối tượng URL từ chuỗi URL
                TrackerLog.LogD("TrackerService GET " + this.actionType + ":" + urlString);

                URL url = new URL(TrackerUtils.trackerURL(urlString));
                // Mở kết nối HTTP
                urlConnection = (HttpURLConnection) url.openConnection();
                // Thiết lập phương thức GET
                urlConnection.setRequestMethod("GET");
                // Đọc phản hồi từ server
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    result.append(line);
                }
                return result.toString();
            } finally {
                // Đóng kết nối
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        private void onResponseService(String actionType, String result) {
            // Forwards to the static _inst rather than the enclosing instance, so if initTracker
            // has since replaced the instance, the new one receives the response.
            GSNTrackerServices._inst.onResponseService(actionType, result);
        }
    }

    /**
     * Creates the tracker on demand, then POSTs to a fixed log endpoint whatever region
     * changeLocalURL chose.
     */
    public static void logClientCustom(Context context, String name, String loginType, String pID, String accessToken, String uniqueID) {

        if (_inst == null) {
            initTracker(context);
        }

        String urlService = "https://logs-api.example/api/log/logclient2";
        String logType = name;

        // param has the form OS$package$deviceId$loginType$pID$accessToken$uniqueID, with the
        // package and device ID already URL-encoded by initApp; e.g. loginType "fb", pID "7",
        // token "t" and uniqueID "g" end it with "$fb$7$t$g".
        String param = _inst.buildParam(loginType, pID, accessToken, uniqueID);
        // The MAC covers the action name followed directly by param, with no separator between
        // them.
        String signature = _inst.hmacSha256(logType + param);

        // sessionKey is always sent empty. Action, param and mac are URL-encoded here because the
        // body is form-encoded.
        String postData = "action=" + GSNTrackerServices.formatString(logType) + "&param=" + GSNTrackerServices.formatString(param) +
                "&sessionKey=" + "" + "&mac=" + GSNTrackerServices.formatString(signature);

        Log.e(SDK_VERSION, "logClientCustom url :" + urlService);
        Log.e(SDK_VERSION, "logClientCustom name :" + logType);
        Log.e(SDK_VERSION, "logClientCustom param length :" + param.length());
        Log.e(SDK_VERSION, "logClientCustom mac :" + signature);

        TrackerPostServices trackerPostServices = new TrackerPostServices();
        trackerPostServices.execute(urlService, postData);
    }

    /**
     * accessToken from logClientCustom arrives here as socialAccountId and uniqueID as gameId; a
     * null argument becomes the text "null" through string concatenation.
     */
    protected String buildParam(String loginType, String pId, String socialAccountId, String gameId) {
        String partner = this.packageName;
        String deviceId = this.uniqueId;
        String localOs = APP_OS;

        String result = localOs + "$" + partner + "$" + deviceId + "$" + loginType + "$" + pId + "$" + socialAccountId + "$" + gameId;
        return result;
    }


    /**
     * Returns the Base64 encoding, with Android's DEFAULT flags that end the output with a line
     * break, of the HMAC-SHA256 of data's bytes in the platform charset; it returns an empty
     * string if the Mac cannot be created or initialised.
     */
    protected String hmacSha256(String data) {
        try {

            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec("YOUR_HMAC_KEY".getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            return Base64.encodeToString(sha256_HMAC.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void clear() {
        _context = null;
        urlRequest = "https://stats-default.example/TrackClickInstall/log_directclient.php?";
        urlLog = "https://stats-default.example/TrackClickInstall/log_direct_debug.php?";
        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        signature = "";
    }

    /**
     * Collects device details, each falling back to an "_error" placeholder if its lookup throws,
     * builds a small JSON deviceInfo string, and stores every field through formatString.
     */
    protected void initApp(Context context) {
        _context = context;
        // Session start in epoch milliseconds, sent with every custom log.
        sessionStartTime = String.valueOf(System.currentTimeMillis());

        String aaidorIDFV = "uniqueId_error";
        String deviceModel = "model_error";
        String deviceIP = "ip_error";
        String deviceOSVersion = Build.VERSION.RELEASE;

        try {
            // The same value becomes both uniqueId and AAIDorIDFV.
            aaidorIDFV = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }

        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {
        }

        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            deviceIP = ((ip >> 24) & 0xFF) + "." +
                    ((ip >> 16) & 0xFF) + "." +
                    ((ip >> 8) & 0xFF) + "." +
                    (ip & 0xFF);
        } catch (Exception e) {
            Log.e(GSNTRACKER_TAG, "Network Error " + e.getMessage());
        }

        // Unlike the lookups above, this one has no try block, so a failure here reaches
        // initTracker's catch and leaves every field assigned below unset.
        TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        String networkName = telephonyManager.getNetworkOperatorName();

        // Hand-built JSON whose MAC field is always empty; the values go in without escaping, and
        // formatString encodes the whole string afterwards.
        String deviceINFO = "{\"IP\":\"" + deviceIP + "\",";
        deviceINFO += "\"DeviceModel\":\"" + deviceModel + "\",";
        deviceINFO += "\"DeviceID\":\"" + aaidorIDFV + "\",";
        deviceINFO += "\"MAC\":\"\",";
        deviceINFO += "\"OSVersion\":\"" + deviceOSVersion + "\"";
        deviceINFO += "}";

        this.networkOperator = GSNTrackerServices.formatString(networkOperator);
        this.networkName = GSNTrackerServices.formatString(networkName);
        this.osVersion = GSNTrackerServices.formatString(deviceOSVersion);
        this.deviceModel = GSNTrackerServices.formatString(deviceModel);
        this.uniqueId = GSNTrackerServices.formatString(aaidorIDFV);
        this.AAIDorIDFV = GSNTrackerServices.formatString(aaidorIDFV);
        this.packageName = GSNTrackerServices.formatString(_context.getPackageName());
        this.deviceIP = GSNTrackerServices.formatString(deviceIP);
        this.deviceInfo = GSNTrackerServices.formatString(deviceINFO);
    }

    @Override
    protected void initSignature() {

        String timeCode = generateActionTime();

        String signatureString = partnerId + appName + uniqueId + timeCode + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatureString.getBytes("utf-8"));
            byte[] mdbytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                String hex_byte = Integer.toHexString(0xFF & mdbyte);
                while (hex_byte.length() < 2) {
                    hex_byte = "0" + hex_byte;
                }
                sb.append(hex_byte);
            }
            signature = sb.toString();
        } catch (Exception ex) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }
    }

    @Override
    protected String generateSignature(String actionType, String uniqueAction) {
        String encryptStr;
        String timeCode = generateActionTime();

        String signatureString = actionType + uniqueAction + uniqueId + timeCode + this.actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatureString.getBytes("utf-8"));
            byte[] mdbytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                String hex_byte = Integer.toHexString(0xFF & mdbyte);
                while (hex_byte.length() < 2) {
                    hex_byte = "0" + hex_byte;
                }
                sb.append(hex_byte);
            }
            encryptStr = sb.toString();
        } catch (Exception ex) {
            TrackerLog.LogD("String-MD5 encrypt error");
            encryptStr = "md5_error_encrypt";
        }

        return encryptStr;
    }

    @Override
    protected void initSignatureLog() {
        String timeCode = generateActionTime();

        String signatureString = appName + uniqueId + timeCode + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatureString.getBytes("utf-8"));
            byte[] mdbytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                String hex_byte = Integer.toHexString(0xFF & mdbyte);
                while (hex_byte.length() < 2) {
                    hex_byte = "0" + hex_byte;
                }
                sb.append(hex_byte);
            }
            signature = sb.toString();
        } catch (Exception ex) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }
    }

    @Override
    protected void initSignatureDirect() {

        String timeCode = generateActionTime();

        String signatureString = partnerId + appName + uniqueId + timeCode + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(signatureString.getBytes("utf-8"));
            byte[] mdbytes = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte mdbyte : mdbytes) {
                String hex_byte = Integer.toHexString(0xFF & mdbyte);
                while (hex_byte.length() < 2) {
                    hex_byte = "0" + hex_byte;
                }
                sb.append(hex_byte);
            }
            signature = sb.toString();
        } catch (Exception ex) {
            signature = "md5_error_encrypt";
            TrackerLog.LogD("String-MD5 encrypt error");
        }
    }

    @Override
    protected void sendLogCustom(String logName, String logData) {
        try {
            this.actionTime = String.valueOf(System.currentTimeMillis());
            this.actionType = LOG_CUSTOM;

            initSignatureDirect();

            // The actiontime parameter and the signature's time code both come from
            // this.actionTime, so the receiver can recompute sig from the values sent.
            String urlDebug = urlDirect + "partnerid=" + partnerId;
            urlDebug += "&appname=" + formatString(appName);
            urlDebug += "&appOS=" + appOS;
            urlDebug += "&appVersion=" + formatString(appVersion);
            urlDebug += "&uniqueid=" + uniqueId;
            urlDebug += "&actiontype=" + this.actionType;
            urlDebug += "&actiontime=" + this.actionTime;
            urlDebug += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlDebug += "&IP=" + this.deviceIP;
            urlDebug += "&OSVersion=" + this.osVersion;
            urlDebug += "&DeviceModel=" + this.deviceModel;
            urlDebug += "&NetworkOperator=" + this.networkOperator;
            urlDebug += "&NetworkName=" + this.networkName;
            urlDebug += "&AAIDorIDFV=" + AAIDorIDFV;
            urlDebug += "&PackageName=" + this.packageName;
            urlDebug += "&SessionStartTime=" + this.sessionStartTime;
            // The app name and version, logName and logData are encoded here. The device fields
            // were encoded when they were set; partnerId is sent raw.
            urlDebug += "&LogName=" + formatString(logName);
            urlDebug += "&ExtraData=" + formatString(logData);
            urlDebug += "&sig=" + this.signature;

            this.sendLogDebug(this.actionType, urlDebug);

        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }

    }


    @Override
    protected void sendLogDebug(String actionType, String url) {
        try {

            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        TrackerServices trackerServices = new TrackerServices();
                        trackerServices.execute(url, actionType);
                    } catch (Exception e) {
                        TrackerLog.LogD("sendLogDebug Thread Exception " + e.getMessage());
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            TrackerLog.LogD("sendLogDebug Exception " + e.getMessage());
        }
    }

    @Override
    protected String generateActionTime() {
        String timeCode;
        if (this.actionTime.length() > LENGTH_SIGNATURE_SPLIT) {
            timeCode = this.actionTime.substring(this.actionTime.length() - LENGTH_SIGNATURE_SPLIT, this.actionTime.length());
        } else {
            timeCode = this.actionTime;
        }
        return timeCode;
    }

    /**
     * Replaces each FILTER_STRING entry with FILTER_REPLACE, working through the entries in array
     * order; null comes back as null, and on an exception the input is returned unchanged.
     */
    protected static String filterString(String str) {
        if (str == null)
            return str;
        try {
            String filtered = str;
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String key = FILTER_STRING[i];
                // The loop repeats until indexOf finds no match, which matters when a replacement
                // forms a new occurrence of the key.
                while (true) {
                    int idx = filtered.indexOf(key);
                    if (idx <= -1) {
                        break;
                    }
                    filtered = filtered.replace(key, FILTER_REPLACE);
                }
            }
            str = filtered;
        } catch (Exception ex) {
            TrackerLog.LogD("FilterString error !");
        }
        return str;
    }

    /**
     * Turns null into an empty string, then filters the value and URL-encodes it as UTF-8 form
     * data, so "a b&c" becomes "a+b%26c" when no filter entry matches.
     */
    protected static String formatString(String value) {
        if (value == null) {
            value = "";
        }

        try {
            value = filterString(value);
        } catch (Exception ex) {
            value = "filter_" + value;
        }

        try {
            value = URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            value = "exception_" + value;
        }

        return value;
    }


    @Override
    public void onResponseService(String actionType, String result) {
        TrackerLog.LogD("onResponseService with action " + actionType + " : " + result);
    }

}
