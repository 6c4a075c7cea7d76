package com.mopub.mobileads;

import android.app.Activity;

import standin.AdScreen;

/** Stand-in for MoPub's interstitial (the SDK is not served here). */
public class MoPubInterstitial {
    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialShown(MoPubInterstitial interstitial);
        void onInterstitialClicked(MoPubInterstitial interstitial);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener l) { listener = l; }

    /**
     * Any non-empty ad unit loads here without an ad request; the real SDK fetches an ad from
     * MoPub's servers and can report NO_FILL.
     */
    public void load() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (adUnitId.isEmpty()) {
                    if (listener != null) listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.MISSING_AD_UNIT_ID);
                    return;
                }
                ready = true;
                if (listener != null) listener.onInterstitialLoaded(MoPubInterstitial.this);
            }
        });
    }

    public boolean isReady() { return ready; }

    public boolean show() {
        if (!ready) return false;
        ready = false;
        if (listener != null) listener.onInterstitialShown(this);
        AdScreen.show("mopub", new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialDismissed(MoPubInterstitial.this); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialClicked(MoPubInterstitial.this); }
        });
        return true;
    }
}
