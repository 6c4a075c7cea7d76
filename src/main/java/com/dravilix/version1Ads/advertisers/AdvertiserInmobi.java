/*
 * Adapts InMobi interstitials. The constructor initialises the SDK once, guarded by a static flag
 * shared by all instances, then calls loadAd. loadAd builds a new InMobiInterstitial with a
 * listener and starts loading it. Most callbacks only log. The listener given to show receives
 * adComplete when the ad is displayed or fails to display, and adClickedOut when the user leaves
 * the application. show displays the ad on the UI thread when it is ready; otherwise it starts a
 * new load.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

public class AdvertiserInmobi extends Advertiser {

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String accountId = configuration.get("accountId");
        String placementId = configuration.get("placementId");
        if (accountId != null && placementId != null) {
            
            try {
                // The placement id must parse as a long. For example, "1234" becomes 1234L, while
                // "12ab" throws and ends in the catch, which logs and returns null.
                return new AdvertiserInmobi(activity, accountId, Long.parseLong(placementId));
            }
            catch (Exception e) {
                Version1Ads.log("Inmobi: Placement id must be valid long value: " + placementId);
                return null;
            }
        }
        return null;
    }

    /**
     * Because this flag is static, the SDK is initialised with the first instance's account id.
     * Account ids given to later instances are not passed to init.
     */
    private static boolean _SharedInstanceInitialized = false;
    private InMobiInterstitial _InterstitialAd;
    private Activity _Activity;
    private long _PlacementId;
    private AdListener _AdListener;

    public AdvertiserInmobi(Activity activity, String accountId, long placementId) {
        _Activity = activity;
        _PlacementId = placementId;

        if (!_SharedInstanceInitialized) {
            InMobiSdk.init(_Activity, accountId);
            _SharedInstanceInitialized = true;
        }

        loadAd();
    }

    public void loadAd() {
        // Each call replaces _InterstitialAd and its listener with a new pair. Callbacks then read
        // _AdListener, which only show sets.
        _InterstitialAd = new InMobiInterstitial(_Activity, _PlacementId, new InMobiInterstitial.InterstitialAdListener2() {

            @Override
            public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {
                Version1Ads.log("Inmobi: onAdLoadFailed: " + status.getMessage());
            }

            @Override
            public void onAdReceived(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onAdReceived");
            }

            @Override
            public void onAdLoadSucceeded(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onAdLoadSucceeded");
            }

            @Override
            public void onAdRewardActionCompleted(InMobiInterstitial interstitial, Map<Object, Object> map) {
                Version1Ads.log("Inmobi: onAdRewardActionCompleted");
            }

            @Override
            public void onAdDisplayFailed(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onAdDisplayFailed");

                // A display failure is also reported as completion, so the caller receives
                // adComplete in both outcomes.
                if (_AdListener != null) {
                    _AdListener.adComplete();
                }
            }

            @Override
            public void onAdWillDisplay(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onAdWillDisplay");
            }

            @Override
            public void onAdDisplayed(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onAdDisplayed");

                // adComplete fires here, when the ad appears. onAdDismissed below only logs.
                if (_AdListener != null) {
                    _AdListener.adComplete();
                }
            }

            @Override
            public void onAdInteraction(InMobiInterstitial interstitial, Map<Object, Object> map) {
                Version1Ads.log("Inmobi: onAdInteraction");
            }

            @Override
            public void onAdDismissed(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onAdDismissed");
            }

            @Override
            public void onUserLeftApplication(InMobiInterstitial interstitial) {
                Version1Ads.log("Inmobi: onUserLeftApplication");

                if (_AdListener != null) {
                    // Leaving the application is the only event reported as adClickedOut.
                    _AdListener.adClickedOut();
                }
            }
        });
        _InterstitialAd.load();
    }

    public boolean show(AdListener listener) {
        // The listener is stored before the readiness check, so a call that returns false still
        // replaces the listener that callbacks report to.
        _AdListener = listener;
        if (_InterstitialAd.isReady()) {

            // The ad is displayed on the UI thread, and true is returned once this is posted.
            _Activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _InterstitialAd.show();
                }
            });
            return true;
        }
        // Not ready: a new interstitial replaces the current one in _InterstitialAd and starts
        // loading.
        loadAd();
        return false;
    }

    public boolean isAvailable(AdListener listener) {
        // Reads readiness from the instance most recently created by loadAd.
        return _InterstitialAd.isReady();
    }
}
