// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): the token of the remembered
// account is made from its email and the scope; any other account must sign in first.
package com.google.android.gms.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleAuthUtil {
    public static String getToken(Context context, String email, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || !account.getEmail().equals(email)) {
            throw new UserRecoverableAuthException("NeedPermission",
                    new Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        }
        // Made locally from email and scope, unlike the real call, which fetches it over the
        // network.
        return "token-" + UUID.nameUUIDFromBytes((email + " " + scope).getBytes(StandardCharsets.UTF_8));
    }
}
