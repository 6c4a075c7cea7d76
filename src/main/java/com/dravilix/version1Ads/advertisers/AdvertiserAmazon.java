/*
 * Adapts Amazon's interstitial to Advertiser. The constructor registers the app key, creates one
 * InterstitialAd and starts loading it. That same instance is loaded again after each dismissal,
 * and whenever show finds it not ready. Readiness is read from the SDK's isReady rather than
 * tracked in a field.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;

import java.util.Map;

public class AdvertiserAmazon extends Advertiser {

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        // A missing "appKey" entry makes the factory return null.
        String appKey = configuration.get("appKey");
        if (appKey != null) {
            return new AdvertiserAmazon(activity, appKey);
        }
        return null;
    }

    private InterstitialAd interstitialAd;
    private Activity _Activity;
    private AdListener _Listener;

    public AdvertiserAmazon(Activity activity, String appKey) {

        _Activity = activity;

        if (Version1Ads.isDebuggingEnabled()) {
            AdRegistration.enableLogging(true);
        }

        // An invalid app key throws IllegalArgumentException, which is logged. In that case
        // interstitialAd stays null, and show and isAvailable report no ad.
        try {
            AdRegistration.setAppKey(appKey);
            interstitialAd = new InterstitialAd(_Activity);
            interstitialAd.setListener(new DefaultAdListener() {
                @Override
                public void onAdDismissed(Ad ad) {
                    // The null check covers a dismissal with no listener recorded.
                    if (_Listener != null) {
                        _Listener.adComplete();
                    }
                    // Reloads the same instance so that the next show has an ad.
                    interstitialAd.loadAd();
                }
            });
            interstitialAd.loadAd();
        }
        catch(IllegalArgumentException e) {
            Version1Ads.log(e);
        }
    }

    @Override
    public boolean show(AdListener listener) {
        // The listener is stored before any check, so even a call that returns false changes who
        // receives the next adComplete.
        _Listener = listener;
        if (interstitialAd == null) {
            return false;
        }
        // When the ad is not ready, another load is requested and false tells the caller to try
        // later.
        if (!interstitialAd.isReady()) {
            interstitialAd.loadAd();
            return false;
        }

        // showAd runs on the UI thread whatever thread called show. True is returned once the call
        // is posted.
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialAd.showAd();
            }
        });
        return true;
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return interstitialAd != null && interstitialAd.isReady();
    }
}
