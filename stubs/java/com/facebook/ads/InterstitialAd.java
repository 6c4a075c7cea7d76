package com.facebook.ads;

import android.content.Context;

import standin.AdScreen;

/** Stand-in for Audience Network's interstitial (the SDK is not served here). */
public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }

    public void loadAd() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                // Any non-empty placement id loads here, whereas Audience Network checks the id
                // with its servers.
                if (placementId.isEmpty()) {
                    if (listener != null) listener.onError(InterstitialAd.this, new AdError(1000, "No placement"));
                    return;
                }
                loaded = true;
                if (listener != null) listener.onAdLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isAdLoaded() { return loaded; }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        if (listener != null) listener.onInterstitialDisplayed(this);
        AdScreen.show("facebookAds", new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialDismissed(InterstitialAd.this); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onAdClicked(InterstitialAd.this); }
        });
        return true;
    }
}
