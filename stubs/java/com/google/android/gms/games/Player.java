package com.google.android.gms.games;

/** Stand-in for a Play games player (Play services are not served here). */
public interface Player {
    String getPlayerId();
}
