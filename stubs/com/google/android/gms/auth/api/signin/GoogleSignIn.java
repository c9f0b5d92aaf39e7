/*
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth): makes the sign-in client, and
 * reads the signed-in account from the result of the sign-in intent (a failed Task when the
 * result carries no account).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
        if (email == null) return Tasks.forException(new IllegalStateException("Sign-in was not completed."));
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
