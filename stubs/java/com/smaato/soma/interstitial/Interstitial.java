package com.smaato.soma.interstitial;

import android.content.Context;

import com.smaato.soma.AdSettings;

import standin.AdScreen;

/** Stand-in for Smaato's interstitial (the SDK is not served here). */
public class Interstitial {
    private final AdSettings settings = new AdSettings();
    private InterstitialAdListener listener;
    private boolean ready;

    public Interstitial(Context context) {}

    public AdSettings getAdSettings() { return settings; }

    public void setInterstitialAdListener(InterstitialAdListener l) { listener = l; }

    /**
     * Any positive publisher and adspace ids load here without an ad request; the real SDK fetches
     * an ad over the network.
     */
    public void asyncLoadNewBanner() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                ready = settings.getPublisherId() > 0 && settings.getAdspaceId() > 0;
                if (listener == null) return;
                if (ready) listener.onReadyToShow();
                else listener.onFailedToLoadAd();
            }
        });
    }

    public boolean isInterstitialReady() { return ready; }

    public void show() {
        if (!ready) return;
        ready = false;
        if (listener != null) listener.onWillShow();
        AdScreen.show("smaatoDisplay", new Runnable() {
            public void run() { if (listener != null) listener.onWillClose(); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onWillOpenLandingPage(); }
        });
    }
}
