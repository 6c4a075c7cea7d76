package com.google.android.gms.auth.api.signin;

/** Stand-in for a signed-in Google account (Play services are not served here). */
public class GoogleSignInAccount {
    final String playerId;

    GoogleSignInAccount(String playerId) {
        this.playerId = playerId;
    }

    /** The games player of this account. */
    public String getPlayerId() { return playerId; }
}
