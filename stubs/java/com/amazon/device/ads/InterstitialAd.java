package com.amazon.device.ads;

import android.content.Context;

import standin.AdScreen;

/** Stand-in for Amazon Mobile Ads' interstitial (the SDK is not served here). */
public class InterstitialAd implements Ad {
    private boolean ready;
    private DefaultAdListener listener;

    public InterstitialAd(Context context) {}

    public boolean loadAd() {
        AdScreen.loaded(new Runnable() {
            // Any key set beforehand makes the ad ready, whereas the SDK checks the key with its
            // servers.
            public void run() { ready = AdRegistration.appKey != null; }
        });
        return true;
    }

    public void setListener(DefaultAdListener listener) { this.listener = listener; }

    public boolean isReady() { return ready; }

    public boolean showAd() {
        if (!ready) return false;
        ready = false;
        AdScreen.show("amazon", new Runnable() {
            public void run() { if (listener != null) listener.onAdDismissed(InterstitialAd.this); }
        }, null);
        return true;
    }
}
