package com.applovin.sdk;

/** Stand-in for AppLovin's click listener (the SDK is not served here). */
public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
