/*
 * Wraps a Mobfox interstitial as an Advertiser configured by an "inventoryHash" entry. The single
 * InterstitialAd object is created lazily on the activity's UI thread inside requestAd, together
 * with its listener, and reused for every later load. show displays the ad on the UI thread only
 * when it exists and reports ready; otherwise it triggers another load and returns false. A close
 * starts the next load and then completes the listener. Activity pause, resume and permission
 * results are forwarded to the ad object once it exists.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.mobfox.sdk.interstitialads.InterstitialAd;
import com.mobfox.sdk.interstitialads.InterstitialAdListener;

import java.util.Map;

public class AdvertiserMobfox extends Advertiser
{
    /**
     * Written only on the UI thread by requestAd, but read from the calling thread by show and
     * isAvailable, which treat null as not ready.
     */
    private InterstitialAd _InterstitialAd;
    private Activity _Activity;
    private AdListener _Listener;
    private String _InventoryHash;

    public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
    {
        String hash = cfg.get("inventoryHash");

        if (hash != null)
            return new AdvertiserMobfox(a, hash);

        return null;
    }

    public AdvertiserMobfox(Activity activity, String inventoryHash)
    {
        _Activity = activity;
        _InventoryHash = inventoryHash;

        requestAd();
    }

    @Override
    public boolean show(AdListener listener)
    {
        // The listener is stored before the readiness check, so even a show that returns false
        // replaces the listener that later callbacks reach.
        _Listener = listener;

        // The ad object is created on the UI thread, so it may not exist yet
        if (_InterstitialAd == null || !_InterstitialAd.isReady())
        {
            requestAd();
            return false;
        }

        // Posted to the UI thread, so show returns true before the ad appears.
        _Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                _InterstitialAd.show();
            }
        });

        return true;
    }

    @Override
    public boolean isAvailable(AdListener listener)
    {
        return _InterstitialAd != null && _InterstitialAd.isReady();
    }

    /**
     * Each call posts a task to the UI thread, so the ad object may still be null when this
     * returns. Only the first task builds the object and its listener; later tasks just call load
     * again on the same object.
     */
    protected void requestAd()
    {
        _Activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (_InterstitialAd == null)
                {
                    _InterstitialAd = new InterstitialAd(_Activity);
                    _InterstitialAd.setInventoryHash(_InventoryHash);
                    _InterstitialAd.setListener(new InterstitialAdListener()
                    {
                        @Override
                        public void onInterstitialLoaded(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialLoaded");
                        }

                        @Override
                        public void onInterstitialFailed(InterstitialAd ad, Exception e)
                        {
                            Version1Ads.log("Mobfox: onInterstitialFailed: " + e.getMessage());
                        }

                        @Override
                        public void onInterstitialClosed(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialClosed");
                            // Reloads before completing, so the next ad is already requested when
                            // the listener runs.
                            requestAd();
                            if (_Listener != null)
                                _Listener.adComplete();
                        }

                        @Override
                        public void onInterstitialFinished()
                        {
                            Version1Ads.log("Mobfox: onInterstitialFinished");
                        }

                        @Override
                        public void onInterstitialClicked(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialClicked");
                            if (_Listener != null)
                                _Listener.adClickedOut();
                        }

                        @Override
                        public void onInterstitialShown(InterstitialAd ad)
                        {
                            Version1Ads.log("Mobfox: onInterstitialShown");
                        }
                    });
                }

                _InterstitialAd.load();
            }
        });
    }

    @Override
    public void onPause(Activity activity)
    {
        if (_InterstitialAd != null)
            _InterstitialAd.onPause();
    }

    @Override
    public void onResume(Activity activity)
    {
        if (_InterstitialAd != null)
            _InterstitialAd.onResume();
    }

    /**
     * Forwarded only once the ad object exists; results that arrive before that are dropped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (_InterstitialAd != null)
            _InterstitialAd.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
