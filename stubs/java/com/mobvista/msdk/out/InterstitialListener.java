package com.mobvista.msdk.out;

/** Stand-in for Mobvista's interstitial listener (the SDK is not served here). */
public interface InterstitialListener {
    void onInterstitialLoadSuccess();
    void onInterstitialLoadFail(String message);
    void onInterstitialShowSuccess();
    void onInterstitialShowFail(String message);
    void onInterstitialClosed();
    void onInterstitialAdClick();
}
