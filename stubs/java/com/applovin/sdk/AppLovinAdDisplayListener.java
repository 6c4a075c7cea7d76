package com.applovin.sdk;

/** Stand-in for AppLovin's display listener (the SDK is not served here). */
public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);
    void adHidden(AppLovinAd ad);
}
