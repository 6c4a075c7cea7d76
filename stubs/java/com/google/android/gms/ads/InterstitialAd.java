package com.google.android.gms.ads;

import android.content.Context;

import standin.AdScreen;

/** Stand-in for Google Mobile Ads' interstitial (the SDK is not served here). */
public class InterstitialAd {
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public String getAdUnitId() { return adUnitId; }

    public void setAdListener(AdListener listener) { this.listener = listener; }

    /**
     * Ignores the request and the ad unit id; without an id this still loads, where Google Mobile
     * Ads throws.
     */
    public void loadAd(AdRequest request) {
        AdScreen.loaded(new Runnable() {
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() { return loaded; }

    public void show() {
        if (!loaded) return;
        loaded = false;
        AdScreen.show("admob", new Runnable() {
            public void run() { if (listener != null) listener.onAdClosed(); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onAdLeftApplication(); }
        });
    }
}
