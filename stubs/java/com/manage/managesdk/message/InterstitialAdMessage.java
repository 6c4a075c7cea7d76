package com.manage.managesdk.message;

/** Stand-in for the Manage SDK's interstitial event message (the SDK is not served here). */
public class InterstitialAdMessage {
    private final String what;

    public InterstitialAdMessage(String what) {
        this.what = what;
    }

    public String getWhat() { return what; }
}
