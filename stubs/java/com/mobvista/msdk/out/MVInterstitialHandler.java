/*
 * Fakes an interstitial: preload succeeds, on the main thread, only with an initialized SDK and a
 * unit_id; each show uses up that one loaded ad.
 */
package com.mobvista.msdk.out;

import android.content.Context;

import java.util.Map;

import standin.AdScreen;

/** Stand-in for Mobvista's interstitial handler (the SDK is not served here). */
public class MVInterstitialHandler {
    private final Object unitId;
    private InterstitialListener listener;
    private boolean ready;

    public MVInterstitialHandler(Context context, Map<String, Object> properties) {
        unitId = properties.get("unit_id");
    }

    public void setInterstitialListener(InterstitialListener l) { listener = l; }

    public void preload() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (!MobVistaSDKFactory.getMobVistaSDK().isInitialized() || unitId == null) {
                    if (listener != null) listener.onInterstitialLoadFail("not initialized");
                    return;
                }
                ready = true;
                if (listener != null) listener.onInterstitialLoadSuccess();
            }
        });
    }

    public void show() {
        if (!ready) {
            if (listener != null) listener.onInterstitialShowFail("no ad");
            return;
        }
        ready = false;
        if (listener != null) listener.onInterstitialShowSuccess();
        AdScreen.show("mobvistaDisplay", new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialClosed(); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialAdClick(); }
        });
    }
}
