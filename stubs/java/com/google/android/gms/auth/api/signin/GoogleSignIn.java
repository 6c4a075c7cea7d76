package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Play games sign-in (a sign-in service, not served here). The device is
 * signed in as the player a run or test gives with signInAs; without one, every sign-in fails.
 */
public class GoogleSignIn {
    private static String playerId;

    /** The player this device is signed in as, or null for none. */
    public static void signInAs(String id) { playerId = id; }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return signedIn();
    }

    static Task<GoogleSignInAccount> signedIn() {
        if (playerId == null) return Tasks.forException(new Exception("Sign in required"));
        return Tasks.forResult(new GoogleSignInAccount(playerId));
    }
}
