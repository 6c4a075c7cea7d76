package com.unity3d.ads;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

import standin.AdScreen;

/**
 * Stand-in for Unity Ads' static SDK (the SDK is not served here). Every placement asked for
 * becomes ready once the SDK is initialized.
 */
public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, SHOW_ERROR }

    private static IUnityAdsListener listener;
    private static String gameId;
    private static final Set<String> shownPlacements = new HashSet<>();

    public static void initialize(Activity activity, String id, IUnityAdsListener l) {
        gameId = id;
        listener = l;
        AdScreen.loaded(new Runnable() {
            public void run() { if (listener != null) listener.onUnityAdsReady("video"); }
        });
    }

    /**
     * Any placement is ready once initialize has run, until it is shown; real Unity Ads is ready
     * only after it has fetched an ad for that placement.
     */
    public static boolean isReady(String placementId) {
        return gameId != null && !shownPlacements.contains(placementId);
    }

    public static void show(Activity activity, final String placementId) {
        final IUnityAdsListener l = listener;
        if (!isReady(placementId)) {
            if (l != null) l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
            return;
        }
        shownPlacements.add(placementId);
        if (l != null) l.onUnityAdsStart(placementId);
        AdScreen.show("unityads", new Runnable() {
            public void run() {
                shownPlacements.remove(placementId);
                if (l != null) l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        }, null);
    }
}
