package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

/** Stand-in for the Google sign-in client (Play services are not served here). */
public class GoogleSignInClient {
    public Task<GoogleSignInAccount> silentSignIn() {
        return GoogleSignIn.signedIn(GoogleSignIn.playerId);
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }
}
