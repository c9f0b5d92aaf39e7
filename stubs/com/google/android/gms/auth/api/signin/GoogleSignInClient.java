/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth). Its sign-in intent, which
 * the app starts for a result, carries the answer of the sign-in screen: this machine's local
 * account user@localhost, signed in. Handing that intent back as the
 * result data (RESULT_OK) completes the sign-in (GoogleSignIn.getSignedInAccountFromIntent).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public final class GoogleSignInClient {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String LOCAL_ACCOUNT = "user@localhost";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ACCOUNT, LOCAL_ACCOUNT);
    }
}
