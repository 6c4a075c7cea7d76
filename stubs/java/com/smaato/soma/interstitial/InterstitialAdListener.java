package com.smaato.soma.interstitial;

/** Stand-in for Smaato's interstitial listener (the SDK is not served here). */
public interface InterstitialAdListener {
    void onReadyToShow();
    void onWillShow();
    void onWillOpenLandingPage();
    void onWillClose();
    void onFailedToLoadAd();
}
