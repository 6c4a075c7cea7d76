/*
 * Wraps one AdMob interstitial behind the Advertiser interface. The constructor requests the first
 * ad. The SDK's onAdLoaded callback then sets _AdReady, and show consumes that flag and displays
 * the ad on the UI thread. When the ad closes, onAdClosed requests the next ad and notifies the
 * listener given to the last successful show. Every load request is posted to the UI thread
 * through requestNewInterstitial.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Map;

public class AdvertiserAdmob extends Advertiser {

    InterstitialAd _InterstitialAd;
    boolean _AdReady;
    Activity _Activity;
    AdListener _Listener;

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        // The key is read as "addUnitId". Without it the factory returns null and no provider is
        // created.
        String adUnitId = configuration.get("addUnitId");
        if (adUnitId != null) {
            return new AdvertiserAdmob(activity, adUnitId);
        }
        return null;
    }

    public AdvertiserAdmob(Activity activity, String adUnitId) {
        _InterstitialAd = new InterstitialAd(activity);
        _InterstitialAd.setAdUnitId(adUnitId);

        _AdReady = false;

        _Activity = activity;
        _InterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
                // This is the only place the flag turns true. show reads it and clears it.
                _AdReady = true;
            }

            @Override
            public void onAdClosed() {
                // The replacement request is issued before adComplete runs, so the next load is
                // already queued whatever the listener does.
                requestNewInterstitial();
                _Listener.adComplete();
            }
        });

        requestNewInterstitial();
    }

    private void requestNewInterstitial() {
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                _InterstitialAd.loadAd(adRequest);
            }
        });
    }

    @Override
    public boolean show(AdListener listener) {
        if (_AdReady) {
            _Listener = listener;
            // Clearing the flag here means a second call before the next onAdLoaded returns false
            // instead of showing the same ad again.
            _AdReady = false;
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _InterstitialAd.show();
                }
            });
            return true;
        }
        else {
            // When no ad is ready, another load is requested so that a later call can succeed.
            requestNewInterstitial();
            return false;
        }
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return _AdReady;
    }
}
