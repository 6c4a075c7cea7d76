/*
 * Adapts a Smaato interstitial to Advertiser. The constructor configures the ad settings,
 * registers the SDK listener and starts the first load. show displays the ad on the UI thread only
 * once it is ready. The SDK listener then forwards click-outs and closes to the AdListener
 * installed by the last successful show, and it loads again after each close.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

import java.util.Map;

/**
 * Smaato interstitials. A new ad is requested at start, after each close and after a failed
 * load.
 */
public class AdvertiserSmaatoDisplay extends Advertiser {

    /**
     * Needs publisherId and adspaceId, both valid long values; otherwise null.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        // Both keys are required. A missing one returns null without logging; a non-numeric one is
        // logged and also gives null.
        String publisherId = configuration.get("publisherId");
        String adspaceId = configuration.get("adspaceId");
        if (publisherId != null && adspaceId != null) {
            try {
                // Long.parseLong accepts only an optionally signed decimal, so "12a" or " 12" with
                // a leading space throws and lands in the catch.
                return new AdvertiserSmaatoDisplay(activity, Long.parseLong(publisherId), Long.parseLong(adspaceId));
            } catch (NumberFormatException e) {
                Version1Ads.log("SmaatoDisplay: publisherId and adspaceId must be valid long values");
            }
        }
        return null;
    }

    /**
     * One SDK object reused for every ad; each close loads the next ad into it.
     */
    private Interstitial _Interstitial;
    private Activity _Activity;
    /**
     * Set by show and kept after the ad closes, so later SDK callbacks still reach the last
     * listener.
     */
    private AdListener _Listener;

    public AdvertiserSmaatoDisplay(Activity activity, long publisherId, long adspaceId) {
        _Activity = activity;
        _Interstitial = new Interstitial(activity);
        _Interstitial.getAdSettings().setPublisherId(publisherId);
        _Interstitial.getAdSettings().setAdspaceId(adspaceId);
        _Interstitial.setInterstitialAdListener(new InterstitialAdListener() {
            @Override
            public void onReadyToShow() {
                Version1Ads.log("SmaatoDisplay: onReadyToShow");
            }

            @Override
            public void onWillShow() {
                Version1Ads.log("SmaatoDisplay: onWillShow");
            }

            @Override
            public void onWillOpenLandingPage() {
                Version1Ads.log("SmaatoDisplay: onWillOpenLandingPage");
                // Null before the first show, so a callback at that point is only logged.
                if (_Listener != null) {
                    _Listener.adClickedOut();
                }
            }

            @Override
            public void onWillClose() {
                Version1Ads.log("SmaatoDisplay: onWillClose");
                if (_Listener != null) {
                    _Listener.adComplete();
                }
                // Loading right after the close lets isAvailable turn true again without another
                // show call.
                _Interstitial.asyncLoadNewBanner();
            }

            @Override
            public void onFailedToLoadAd() {
                // A failed load is only logged. The next load starts from a close or from a show
                // that finds no ready ad.
                Version1Ads.log("SmaatoDisplay: onFailedToLoadAd");
            }
        });
        _Interstitial.asyncLoadNewBanner();
    }

    @Override
    public boolean show(AdListener listener) {
        // Not ready: a load is started for a later call and false is returned at once.
        if (!_Interstitial.isInterstitialReady()) {
            _Interstitial.asyncLoadNewBanner();
            return false;
        }
        // Installed before the show is posted, so callbacks from the ad on screen find it.
        _Listener = listener;
        // show may run off the UI thread; the SDK call is posted there, and true is returned
        // before the ad is actually on screen.
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _Interstitial.show();
            }
        });
        return true;
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return _Interstitial.isInterstitialReady();
    }
}
