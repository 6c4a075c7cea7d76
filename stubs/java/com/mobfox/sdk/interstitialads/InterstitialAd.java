package com.mobfox.sdk.interstitialads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import standin.AdScreen;

/**
 * Stand-in for Mobfox's interstitial (the SDK is not served here). Lifecycle and permission
 * calls of every interstitial are kept, so a run can see them forwarded.
 */
public class InterstitialAd {
    private String inventoryHash;
    private InterstitialAdListener listener;
    private boolean ready;
    public static final List<String> lifecycle = new ArrayList<>();

    public InterstitialAd(Context context) {}

    public void setInventoryHash(String hash) { inventoryHash = hash; }

    public void setListener(InterstitialAdListener l) { listener = l; }

    /**
     * Unlike Mobfox, which fetches an ad from its servers, load in this stub requests nothing over
     * the network: it succeeds whenever an inventory hash is set and fails otherwise.
     */
    public void load() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (inventoryHash == null || inventoryHash.isEmpty()) {
                    if (listener != null) listener.onInterstitialFailed(InterstitialAd.this, new Exception("No inventory hash"));
                    return;
                }
                ready = true;
                if (listener != null) listener.onInterstitialLoaded(InterstitialAd.this);
            }
        });
    }

    public boolean isReady() { return ready; }

    public void show() {
        if (!ready) return;
        ready = false;
        if (listener != null) listener.onInterstitialShown(this);
        AdScreen.show("mobfox", new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onInterstitialFinished();
                    listener.onInterstitialClosed(InterstitialAd.this);
                }
            }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialClicked(InterstitialAd.this); }
        });
    }

    public void onPause() { lifecycle.add("pause"); }

    public void onResume() { lifecycle.add("resume"); }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        lifecycle.add("permissions " + requestCode);
    }
}
