package com.mobfox.sdk.interstitialads;

/** Stand-in for Mobfox's interstitial listener (the SDK is not served here). */
public interface InterstitialAdListener {
    void onInterstitialLoaded(InterstitialAd ad);
    void onInterstitialFailed(InterstitialAd ad, Exception e);
    void onInterstitialClosed(InterstitialAd ad);
    void onInterstitialFinished();
    void onInterstitialClicked(InterstitialAd ad);
    void onInterstitialShown(InterstitialAd ad);
}
