// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): the sign-in screen is an
// intent that the user (in a test, the test) answers with an account or a status code.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** Status code of a sign-in that needs the user (no remembered account). */
    public static final int SIGN_IN_REQUIRED = 4;

    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // Only returns the remembered account; the real call may refresh it over the network.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.remember(context, null);
        return Tasks.forResult(null);
    }
}
