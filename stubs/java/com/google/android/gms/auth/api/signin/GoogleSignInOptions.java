package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in options (Play services are not served here). */
public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();
}
