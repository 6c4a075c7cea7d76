/*
 * Adapts Facebook Audience Network interstitials. loadAd creates a new InterstitialAd for the
 * stored placement id, attaches a listener and starts loading. The constructor calls it once, and
 * the dismissal callback calls it again. Readiness comes from isAdLoaded. The only callback with a
 * body is onInterstitialDismissed, and show never starts a load itself.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.Map;

public class AdvertiserFacebook extends Advertiser {

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        // A missing "placementId" entry makes the factory returns null.
        String placementId = configuration.get("placementId");
        if (placementId != null) {
            return new AdvertiserFacebook(activity, placementId);
        }
        return null;
    }

    private InterstitialAd _InterstitialAd;
    String _PlacementId;
    Activity _Activity;
    AdListener _Listener;

    public AdvertiserFacebook(Activity activity, String placementId) {
        _Activity = activity;
        _PlacementId = placementId;
        loadAd();
    }

    @Override
    public boolean show(AdListener listener) {
        // When nothing is loaded, this returns false without requesting another ad.
        if (_InterstitialAd.isAdLoaded()) {
            _Listener = listener;
            _InterstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return _InterstitialAd.isAdLoaded();
    }

    private void loadAd() {
        // Each load builds a new instance, and _InterstitialAd then points at it.
        _InterstitialAd = new InterstitialAd(_Activity, _PlacementId);
        _InterstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                // Notifies the caller of show, then loads a fresh ad so the next show can succeed.
                if (_Listener != null) {
                    _Listener.adComplete();
                }
                loadAd();
            }
        });

        _InterstitialAd.loadAd();
    }
}
