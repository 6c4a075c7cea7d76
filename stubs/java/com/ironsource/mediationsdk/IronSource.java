package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.List;

import standin.AdScreen;

/**
 * Stand-in for ironSource's static SDK (the SDK is not served here). Pause and resume calls are
 * kept, so a run can see them forwarded.
 */
public class IronSource {
    private static String appKey;
    private static InterstitialListener interstitialListener;
    private static RewardedVideoListener rewardedListener;
    private static boolean interstitialReady;
    public static final List<String> lifecycle = new ArrayList<>();

    public static void init(Activity activity, String key) {
        appKey = key;
        AdScreen.loaded(new Runnable() {
            public void run() { if (rewardedListener != null) rewardedListener.onRewardedVideoAvailabilityChanged(true); }
        });
    }

    public static void setInterstitialListener(InterstitialListener listener) { interstitialListener = listener; }

    public static void setRewardedVideoListener(RewardedVideoListener listener) { rewardedListener = listener; }

    public static void loadInterstitial() {
        AdScreen.loaded(new Runnable() {
            public void run() {
                if (appKey == null) {
                    if (interstitialListener != null) interstitialListener.onInterstitialAdLoadFailed(new IronSourceError(508, "Init failed"));
                    return;
                }
                interstitialReady = true;
                if (interstitialListener != null) interstitialListener.onInterstitialAdReady();
            }
        });
    }

    public static boolean isInterstitialReady() { return interstitialReady; }

    public static void showInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (!interstitialReady) {
            if (listener != null) listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show"));
            return;
        }
        interstitialReady = false;
        if (listener != null) {
            listener.onInterstitialAdOpened();
            listener.onInterstitialAdShowSucceeded();
        }
        AdScreen.show("ironsource", new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialAdClosed(); }
        }, new Runnable() {
            public void run() { if (listener != null) listener.onInterstitialAdClicked(); }
        });
    }

    /**
     * True as soon as init got a key, whatever has loaded; ironSource answers by whether a video
     * is actually loaded.
     */
    public static boolean isRewardedVideoAvailable() { return appKey != null; }

    /**
     * Plays even before init or with no video available, as long as a listener is set; ironSource
     * instead reports onRewardedVideoAdShowFailed.
     */
    public static void showRewardedVideo() {
        final RewardedVideoListener listener = rewardedListener;
        if (listener == null) return;
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoAdStarted();
        AdScreen.show("ironsourceVideo", new Runnable() {
            public void run() {
                listener.onRewardedVideoAdEnded();
                listener.onRewardedVideoAdRewarded(new Placement("DefaultRewardedVideo"));
                listener.onRewardedVideoAdClosed();
            }
        }, null);
    }

    public static void onPause(Activity activity) { lifecycle.add("pause"); }

    public static void onResume(Activity activity) { lifecycle.add("resume"); }
}
