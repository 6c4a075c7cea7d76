/*
 * Drives an AerServ interstitial through a small state machine held in _AdState. loadAd creates a
 * new AerServInterstitial from the shared, preloading config and moves the state to Loading. The
 * config's event listener moves it to Ready on PRELOAD_READY and to Failed on AD_FAILED. On
 * AD_COMPLETED it moves back to None, notifies the listener and starts the next load. show
 * displays only in Ready; in any other state it calls loadAd instead.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.aerserv.sdk.AerServConfig;
import com.aerserv.sdk.AerServEvent;
import com.aerserv.sdk.AerServEventListener;
import com.aerserv.sdk.AerServInterstitial;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;

import java.util.List;
import java.util.Map;

public class AdvertiserAerserv extends Advertiser {

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String appId = configuration.get("appId");
        if (appId != null) {
            return new AdvertiserAerserv(activity, appId);
        }
        return null;
    }

    /**
     * None means idle, Loading means an interstitial was created and is awaiting an event, Ready
     * means it can be shown, and Failed means it can be reloaded.
     */
    enum AdState {
        None,
        Loading,
        Ready,
        Failed
    }

    AdvertiserAerserv.AdState _AdState = AdvertiserAerserv.AdState.None;
    AerServInterstitial _Interstitial;
    AerServConfig _AerServConfig;
    AdListener _Listener;

    public AdvertiserAerserv(Activity activity, String appId) {
        _AdState = AdState.None;

        _AerServConfig = new AerServConfig(activity, appId);
        // Preloading lets the ad be fetched ahead of show, with readiness reported through
        // PRELOAD_READY below.
        _AerServConfig.setPreload(true);
        _AerServConfig.setDebug(Version1Ads.isDebuggingEnabled());

        _AerServConfig.setEventListener(new AerServEventListener() {

            public void onAerServEvent(AerServEvent event, List<Object> args) {

                switch(event) {

                    case PRELOAD_READY: {
                        _AdState = AdState.Ready;
                        break;
                    }
                    case AD_FAILED: {
                        _AdState = AdState.Failed;
                        break;
                    }
                    case AD_COMPLETED: {
                        _AdState = AdState.None;
                        // _Listener is the one stored by the show that displayed this ad.
                        _Listener.adComplete();
                        loadAd();
                        break;
                    }
                }
            }
        });

        loadAd();
    }

    public boolean show(AdListener listener) {
        if (_AdState == AdState.Ready) {
            _Listener = listener;
            // The state drops to None as soon as the ad is shown, so a repeated show returns false
            // rather than reusing this interstitial.
            _AdState = AdState.None;
            // Uses the listener's activity (getActivty, as declared) because this class keeps no
            // Activity field.
            listener.getActivty().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _Interstitial.show();
                }
            });
            return true;
        }
        loadAd();
        return false;
    }

    public boolean isAvailable(AdListener listener) {
        return _AdState == AdState.Ready;
    }

    protected void loadAd() {
        // Only None or Failed start a load. For example, a show while Loading calls this method,
        // but the pending interstitial is left in place.
        if (_AdState == AdState.Failed || _AdState == AdState.None) {
            _Interstitial = new AerServInterstitial(_AerServConfig);
            _AdState = AdState.Loading;
        }
    }
}
