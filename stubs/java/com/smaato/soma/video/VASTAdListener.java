package com.smaato.soma.video;

/** Stand-in for Smaato's video listener (the SDK is not served here). */
public interface VASTAdListener {
    void onReadyToShow();
    void onWillShow();
    void onWillOpenLandingPage();
    void onWillClose();
    void onFailedToLoadAd();
}
