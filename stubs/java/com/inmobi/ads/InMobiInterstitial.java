package com.inmobi.ads;

import android.content.Context;

import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import standin.AdScreen;

/** Stand-in for InMobi's interstitial (the SDK is not served here). */
public class InMobiInterstitial {
    public interface InterstitialAdListener2 {
        void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status);
        void onAdReceived(InMobiInterstitial interstitial);
        void onAdLoadSucceeded(InMobiInterstitial interstitial);
        void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map<Object, Object> map);
        void onAdDisplayFailed(InMobiInterstitial interstitial);
        void onAdWillDisplay(InMobiInterstitial interstitial);
        void onAdDisplayed(InMobiInterstitial interstitial);
        void onAdInteraction(InMobiInterstitial interstitial, Map<Object, Object> map);
        void onAdDismissed(InMobiInterstitial interstitial);
        void onUserLeftApplication(InMobiInterstitial interstitial);
    }

    private final InterstitialAdListener2 listener;
    private boolean ready;

    /**
     * The placement id is ignored, so any id loads alike, where InMobi requests ads for that
     * placement.
     */
    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        this.listener = listener;
    }

    public void load() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (InMobiSdk.getAccountId() == null) {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("SDK not initialized"));
                    return;
                }
                listener.onAdReceived(InMobiInterstitial.this);
                ready = true;
                listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    public boolean isReady() { return ready; }

    public void show() {
        if (!ready) {
            listener.onAdDisplayFailed(this);
            return;
        }
        ready = false;
        listener.onAdWillDisplay(this);
        listener.onAdDisplayed(this);
        AdScreen.show("inmobi", new Runnable() {
            public void run() { listener.onAdDismissed(InMobiInterstitial.this); }
        }, new Runnable() {
            public void run() {
                listener.onAdInteraction(InMobiInterstitial.this, new HashMap<Object, Object>());
                listener.onUserLeftApplication(InMobiInterstitial.this);
            }
        });
    }
}
