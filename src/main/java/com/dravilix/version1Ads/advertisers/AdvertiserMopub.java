/*
 * Wraps a MoPub interstitial as an Advertiser configured by an "adUnitId" entry. One
 * MoPubInterstitial is created in the constructor and reused. Its listener sets _AdReady on load,
 * and show consumes that flag, displays the ad on the UI thread and stores the listener for click
 * and dismiss callbacks. A dismiss completes the listener and loads the next ad, while a show
 * without a ready ad triggers a load and returns false.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Map;

public class AdvertiserMopub extends Advertiser
{
    private MoPubInterstitial _InterstitialAd;
    /**
     * Set by onInterstitialLoaded and cleared by show; a load failure leaves it unchanged.
     */
    boolean _AdReady;
    Activity _Activity;
    AdListener _Listener;

    public AdvertiserMopub(Activity activity, String adUnitId)
    {
        _InterstitialAd = new MoPubInterstitial(activity, adUnitId);
        _AdReady = false;
        _Activity = activity;

        _InterstitialAd.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener()
        {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialLoaded");
                _AdReady = true;
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode)
            {
                Version1Ads.log("mobpub: onInterstitialFailed: " + errorCode.toString());
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialShown");
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialClicked");

                if (_Listener != null)
                    _Listener.adClickedOut();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial)
            {
                Version1Ads.log("mobpub: onInterstitialDismissed");

                if (_Listener != null)
                    _Listener.adComplete();

                _InterstitialAd.load();
            }
        });

        // The listener is attached before the first load so the loaded callback can set _AdReady.
        _InterstitialAd.load();
    }

    public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
    {
        String adUnitId = cfg.get("adUnitId");

        if (adUnitId != null)
            return new AdvertiserMopub(a, adUnitId);

        return null;
    }

    public boolean show(AdListener listener)
    {
        if (_AdReady)
        {
            _Listener = listener;
            // Cleared before the UI-thread task runs, so a second show before the next load
            // returns false rather than showing the same ad twice.
            _AdReady = false;
            _Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    _InterstitialAd.show();
                }
            });
            return true;
        }

        _InterstitialAd.load();

        return false;
    }

    /**
     * The listener argument is unused; only the loaded flag is reported.
     */
    public boolean isAvailable(AdListener listener)
    {
        return _AdReady;
    }
}
