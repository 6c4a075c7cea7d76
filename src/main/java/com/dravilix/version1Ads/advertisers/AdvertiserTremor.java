/*
 * Wraps Tremor video ads as an Advertiser: the constructor sets the SDK up and starts a load, show
 * plays a ready ad for a listener, and the SDK's state listener tells that listener when the ad
 * ends, then loads the next.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.tremorvideo.sdk.android.videoad.TremorVideo;

import java.util.Map;

/**
 * Tremor video ads. The SDK plays an ad in its own activity, started for the listener's request
 * code, and reports its end to the state listener.
 */
public class AdvertiserTremor extends Advertiser {

    /**
     * Without an appId in the configuration this gives null, so no Tremor advertiser is made.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String appId = configuration.get("appId");
        if (appId != null) {
            return new AdvertiserTremor(activity, appId);
        }
        return null;
    }

    private Activity _Activity;
    private AdListener _Listener;

    public AdvertiserTremor(Activity activity, String appId) {
        _Activity = activity;

        TremorVideo.initialize(activity, appId);
        TremorVideo.setAdStateListener(new TremorVideo.AdStateListener() {
            @Override
            public void adComplete(boolean success, int responseCode) {
                Version1Ads.log("Tremor: adComplete: " + responseCode);
                if (_Listener != null) {
                    _Listener.adComplete();
                }
                // Loads the next ad at once, so a later show can find one ready.
                TremorVideo.loadAd();
            }
        });
        TremorVideo.loadAd();
    }

    @Override
    public boolean show(AdListener listener) {
        // With no ad ready, this starts a load and reports failure, and the listener is not kept.
        if (!TremorVideo.isAdReady()) {
            TremorVideo.loadAd();
            return false;
        }
        // Kept so the completion callback reaches the listener of the ad shown last.
        _Listener = listener;
        return TremorVideo.showAd(_Activity, listener.getRequestCode());
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return TremorVideo.isAdReady();
    }
}
