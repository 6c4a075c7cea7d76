package com.amazon.device.ads;

import android.content.Context;

import standin.AdScreen;

/** Stand-in for Amazon Mobile Ads' interstitial (the SDK is not served here). */
public class InterstitialAd {
    private boolean ready;

    public InterstitialAd(Context context) {}

    public boolean loadAd() {
        AdScreen.loaded(new Runnable() {
            public void run() { ready = AdRegistration.appKey != null; }
        });
        return true;
    }

    public boolean isReady() { return ready; }

    public boolean showAd() {
        if (!ready) return false;
        ready = false;
        AdScreen.show("amazon", null, null);
        return true;
    }
}
