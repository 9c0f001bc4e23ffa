// Stand-in for Google Sign-In (a sign-in service, not rebuilt here). The result intent of the
// sign-in screen carries the chosen account (EXTRA_ID, EXTRA_EMAIL) or a failure (EXTRA_STATUS);
// the account is remembered in the app's preferences until signOut.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_STATUS = "status";
    /** Status code of a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static final String PREFS = "google_sign_in";
    private static Context appContext;

    /**
     * The real client takes its requested scopes and email from the options; this stub ignores
     * them. It also records the application context that getSignedInAccountFromIntent writes to.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString(EXTRA_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(prefs.getString(EXTRA_ID, ""), email);
    }

    /**
     * The real method reads a parcelled sign-in result. This stub reads plain EXTRA_ID and
     * EXTRA_EMAIL strings and fails with EXTRA_STATUS, or SIGN_IN_CANCELLED, when the email is
     * absent.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_EMAIL) == null) {
            int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra(EXTRA_STATUS, SIGN_IN_CANCELLED);
            return Tasks.forException(new ApiException(new Status(status)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL));
        remember(appContext, account);
        return Tasks.forResult(account);
    }

    static void remember(Context context, GoogleSignInAccount account) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (account == null) {
            editor.clear();
        } else {
            editor.putString(EXTRA_ID, account.getId()).putString(EXTRA_EMAIL, account.getEmail());
        }
        editor.apply();
    }
}
