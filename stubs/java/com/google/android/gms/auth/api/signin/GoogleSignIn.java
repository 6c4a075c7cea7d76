package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play games sign-in (a sign-in service, not served here). The device is
 * signed in as the player a run or test gives with signInAs; without one, silent sign-in fails.
 */
public class GoogleSignIn {
    static String playerId;

    /** The player this device is signed in as, or null for none. */
    public static void signInAs(String id) { playerId = id; }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The sign-in screen hands back the player it signed in as the "account" extra; cancelled, nothing. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return signedIn(data != null ? data.getStringExtra("account") : null);
    }

    static Task<GoogleSignInAccount> signedIn(String id) {
        if (id == null) return Tasks.forException(new Exception("Sign in required"));
        return Tasks.forResult(new GoogleSignInAccount(id));
    }
}
