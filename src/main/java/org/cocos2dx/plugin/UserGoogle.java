/*
 * Bridges Google Sign-In to the plugin's user interface and reports outcomes through
 * UserWrapper.onActionResult, with the static mAdapter as the source. The constructor builds a
 * client that also asks for the email, and starts a silent sign-in only when an account is already
 * cached. login() launches the sign-in activity, and its result returns through onActivityResult
 * and handleSignInResult. Both the interactive and the silent path store the account id and pass
 * the email to requestGetToken, which starts a GetTokenTask. The activity, adapter, user id and
 * last email are static, so the most recently constructed instance owns them.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Hashtable;

import org.cocos2dx.plugin.util.GetTokenTask;

public class UserGoogle implements InterfaceUser, PluginListener {
	private static final String LOG_TAG = "CocosUserGoogle";
	/**
	 * Set by the constructor. It is used as the Activity that starts the sign-in intent and as the
	 * lifecycle owner passed to every task listener.
	 */
	private static Activity mContext = null;
	private static boolean bDebug = true;
	/**
	 * Passed as the source of every UserWrapper.onActionResult call in this class.
	 */
	private static InterfaceUser mAdapter = null;
	private GoogleSignInClient mGoogleSignInClient;
	/**
	 * Written by both onGetToken and onRefreshToken; it goes back to null after a failed silent
	 * sign-in or a null token.
	 */
	public String lastAccessToken = null;
	private static String userIdStr="";
	/**
	 * Remembered by requestGetToken so that an RC_REAUTHORIZE result can ask again for the same
	 * account.
	 */
	private static String lastEmailLogin="";
	private static final String KEY_SIGN_IN_CLICKED = "signInClicked";
	private static final String KEY_INTENT_IN_PROGRESS = "intentInProgress";
	private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";
	/**
	 * Request codes compared in onActivityResult. Only RC_SIGN_IN is started from this class;
	 * RC_REAUTHORIZE is only handled.
	 */
	public static final int RC_SIGN_IN = 9001;
	public static final int RC_REAUTHORIZE = 9002;

	public static void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	public static void LogD(String msg) {
		if (bDebug) {
			Log.d(LOG_TAG, msg);
		}
	}

    public String getUserID() {
        return userIdStr;
    }
    
    public Activity getActivity() {
        return mContext;
    }

	public UserGoogle(Context context) {
		// The cast throws ClassCastException when the given context is not an Activity.
		mContext = (Activity) context;
		mAdapter = this;
		// Registers this object with PluginWrapper as a PluginListener, the interface whose
		// onActivityResult receives the sign-in result.
		PluginWrapper.addListener(this);
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
		// Does nothing but log unless an account is already cached; otherwise the token arrives
		// later through a silent sign-in.
		refreshAccessToken(null);
	}

	/**
	 * Nothing is reported here; the outcome comes back asynchronously through onActivityResult
	 * with RC_SIGN_IN.
	 */
	public void login() {
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		mContext.startActivityForResult(signInIntent, RC_SIGN_IN);
	}
/**
 * On success the account goes to handleSilentSignInResult, which uses the refresh flag. On failure
 * the stored token is cleared through onRefreshToken(null), and no login failure is reported.
 */
public void silentSignIn(){
		Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
		task.addOnSuccessListener( mContext,
                                   new OnSuccessListener<GoogleSignInAccount>() {
                                       @Override
                                       public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                                           handleSilentSignInResult(googleSignInAccount);
                                       }
                                   })
		.addOnFailureListener( mContext,new OnFailureListener() {
                               @Override
                               public void onFailure( Exception e){
                                   onRefreshToken(null);
                                   }
                               });
}
	@Override
	public void logout() {
		// onComplete fires whether or not the sign-out task succeeded, and in both cases
		// ACTION_RET_LOGOUT_SUCCEED is sent with an empty message.
		PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
				mGoogleSignInClient.signOut().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
                                                        @Override
                                                        public void onComplete(Task<Void> task) {
                                                            UserWrapper.onActionResult(mAdapter, UserWrapper.ACTION_RET_LOGOUT_SUCCEED, "");
                                                        }
                                                    });
            }
        });
	}

	public boolean isLogined() {
		return isLoggedIn();
	}

	/**
	 * Checks only the cached last signed-in account; it does not check whether an access token has
	 * been obtained.
	 */
	public boolean isLoggedIn(){
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
		if(account!=null)
			LogD("isLoggedIn true");
		else
			LogD("isLoggedIn  NULL");
		return account != null;
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	@Override
	public String getPluginVersion() {
		return "0.2.0";
	}

	@Override
	public String getSDKVersion() {
		return "";
	}
    public void setSDKVersion(String versionStr){
    	
    }
	public String getAccessToken() {
		return lastAccessToken;
	}

	public String getPermissionList() {
		return "";
	}

	/**
	 * Stores the email before starting the task so a later reauthorization can reuse it. The scope
	 * string is passed unchanged to GetTokenTask. An exception while creating or starting the task
	 * is caught, and nothing is reported.
	 */
	private void requestGetToken(String email, boolean bRefreshToken) {
		try {
			lastEmailLogin = email;
			String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
			GetTokenTask authTask = new GetTokenTask(this, email, scopes,bRefreshToken);
			authTask.execute();
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// The two checks are independent, and true is returned for every request code, including
		// ones this class did not start.
		if (requestCode == RC_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach
			// a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			handleSignInResult(task);
		}

		// Requests the token again for the remembered email, with the refresh flag false, so the
		// result goes through the same path as a normal login.
		if (requestCode == RC_REAUTHORIZE) {
			requestGetToken(lastEmailLogin, false);
		}

		return true;
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in failed, and its status code becomes the
			// error text; for example, status 7 gives {"error":"Login failed: 7"}.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			userIdStr = account.getId();
			requestGetToken(account.getEmail(), false);
		} catch (ApiException e) {
			UserWrapper.onActionResult(mAdapter, UserWrapper.ACTION_RET_LOGIN_FAILED, getErrorMessage("Login failed: " + e.getStatusCode()));
		}
	}
    /**
     * Unlike the interactive path, this passes true as the refresh flag to requestGetToken.
     */
    private void handleSilentSignInResult(GoogleSignInAccount account) {
        LogD("silentSignIn");
        userIdStr = account.getId();
        requestGetToken(account.getEmail(), true);
    }
	/**
	 * A non-null token is stored and sent as the message of ACTION_RET_LOGIN_SUCCEED. A null token
	 * clears the stored one and sends LOGIN_FAILED with {"error":"Get token error!"}.
	 */
	public void onGetToken(String token) {
		LogD("onGetToken: " + (token != null ? "received" : "null"));
		lastAccessToken = token;
		if (token != null)
			UserWrapper.onActionResult(mAdapter, UserWrapper.ACTION_RET_LOGIN_SUCCEED, token);
		else
			UserWrapper.onActionResult(mAdapter, UserWrapper.ACTION_RET_LOGIN_FAILED, getErrorMessage("Get token error!"));
	}
	/**
	 * Wraps the status in a one-field JSON object: "x" becomes {"error":"x"}. The status is
	 * inserted as given.
	 */
	private String getErrorMessage(String status) {
		StringBuffer sb = new StringBuffer("{");
		sb.append("\"error\":\"").append(status).append("\"");
		sb.append("}");
		return sb.toString();
	}

	@Override
	public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
	}

	@Override
	public String getSessionID() {
		return null;
	}

	/**
	 * The oldToken argument is not used. Without a cached account the method only logs, and no
	 * callback is made.
	 */
	public void refreshAccessToken(String oldToken) {
        LogD("refreshAccessToken");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mContext);
        if(account!=null){
            silentSignIn();
        }
        else
            LogD("refreshAccessToken  failed");
	}

    /**
     * Stores the token but, unlike onGetToken, sends nothing to UserWrapper.
     */
    public void onRefreshToken(String token) {
        LogD("onRefreshToken: " + (token != null ? "received" : "null"));
        lastAccessToken = token;
	}
    	@Override
	public void onDestroy() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
	}
	private native void nativeRequestCallback(int nTag, String jsonData, int nCode);
}
