/*
 * Shows Unity Ads on a single placement. The constructor initializes the SDK with a listener that
 * logs readiness, starts and errors, and forwards each finish to the AdListener installed by the
 * last successful show. Readiness is asked of the SDK through isReady each time rather than
 * tracked here.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

/**
 * Unity Ads on one placement, "video" unless the configuration names another.
 */
public class AdvertiserUnity extends Advertiser {

    /**
     * Returns null when the configuration has no "gameId" entry.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String gameId = configuration.get("gameId");
        if (gameId != null) {
            String placementId = configuration.get("placementId");
            // Example: {"gameId":"u"} uses the placement "video", and adding
            // "placementId":"rewarded" uses that instead. Only gameId decides whether an
            // advertiser is created.
            return new AdvertiserUnity(activity, gameId, placementId != null ? placementId : "video");
        }
        return null;
    }

    private Activity _Activity;
    private AdListener _Listener;
    /**
     * Fixed at construction; the readiness checks and show all use it.
     */
    private String _PlacementId;

    public AdvertiserUnity(Activity activity, String gameId, String placementId) {
        _Activity = activity;
        _PlacementId = placementId;

        // Finish callbacks are not filtered by _PlacementId, so a finish reported for any
        // placement reaches _Listener.
        UnityAds.initialize(activity, gameId, new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String placementId) {
                Version1Ads.log("Unity: onUnityAdsReady: " + placementId);
            }

            @Override
            public void onUnityAdsStart(String placementId) {
                Version1Ads.log("Unity: onUnityAdsStart: " + placementId);
            }

            @Override
            public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
                // Every finish state, skipped or errored included, is reported as a completion.
                Version1Ads.log("Unity: onUnityAdsFinish: " + result);
                if (_Listener != null) {
                    _Listener.adComplete();
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
                Version1Ads.log("Unity: onUnityAdsError: " + message);
            }
        });
    }

    @Override
    public boolean show(AdListener listener) {
        // Unlike the Smaato and Tremor adapters, a placement that is not ready requests no load
        // here.
        if (!UnityAds.isReady(_PlacementId)) {
            return false;
        }
        _Listener = listener;
        // Called on the caller's thread, without posting to the UI thread.
        UnityAds.show(_Activity, _PlacementId);
        return true;
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return UnityAds.isReady(_PlacementId);
    }
}
