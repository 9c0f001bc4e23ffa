package org.cocos2dx.plugin.util;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import org.cocos2dx.plugin.UserGoogle;

/**
 * Fetches an OAuth token for the account in the background and hands it back to UserGoogle on
 * the main thread: to onRefreshToken for a silent refresh, else to onGetToken (null on failure).
 * When the user must consent first, the consent screen is started with RC_REAUTHORIZE instead.
 */
public class GetTokenTask extends AsyncTask<Void, Void, String> {
    private final UserGoogle userGoogle;
    private final String email;
    private final String scopes;
    private final boolean refresh;
    private UserRecoverableAuthException recoverable;

    public GetTokenTask(UserGoogle userGoogle, String email, String scopes, boolean refresh) {
        this.userGoogle = userGoogle;
        this.email = email;
        this.scopes = scopes;
        this.refresh = refresh;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Runs on the background thread, since getToken blocks on the network.
            return GoogleAuthUtil.getToken(userGoogle.getActivity(), email, scopes);
        } catch (UserRecoverableAuthException e) {
            // Kept for onPostExecute; null is returned so no callback gets a token.
            recoverable = e;
        } catch (Exception e) {
            UserGoogle.LogE("GetTokenTask error", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String token) {
        // Consent comes first: neither onRefreshToken nor onGetToken is called for this attempt.
        if (recoverable != null) {
            Activity activity = userGoogle.getActivity();
            activity.startActivityForResult(recoverable.getIntent(), UserGoogle.RC_REAUTHORIZE);
        } else if (refresh) {
            // token is null when the fetch failed.
            userGoogle.onRefreshToken(token);
        } else {
            userGoogle.onGetToken(token);
        }
    }
}
