/*
 * Wraps the Mobvista SDK as two Advertisers, a rewarded video and an interstitial, each needing
 * "apiKey", "appId" and "adUnitId" in its configuration. A static flag makes the first advertiser
 * constructed initialize the shared SDK. Each loadAd builds a fresh SDK handler with its own
 * listener, and a captured copy of that handler lets callbacks ignore loads of replaced handlers
 * when setting the _IsReady flag. show plays the current handler only when _IsReady is set,
 * clearing the flag first; otherwise it starts a new load and returns false. A close completes the
 * listener and loads a fresh handler.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.InterstitialListener;
import com.mobvista.msdk.out.MVInterstitialHandler;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;

import java.util.HashMap;
import java.util.Map;

public class AdvertiserMobvista
{
    /**
     * Shared by Video and Display, so SDK init runs once per process, with the keys of whichever
     * advertiser is created first.
     */
    private static boolean _SharedInstanceInitialized = false;

    /**
     * Later calls with different keys are ignored. The flag is set before init, so init is not
     * retried if it throws.
     */
    protected static void initialize(Activity activity, String apiKey, String appId)
    {
        if (!_SharedInstanceInitialized)
        {
            _SharedInstanceInitialized = true;
            MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
            sdk.init(sdk.getMVConfigurationMap(appId, apiKey), activity);
        }
    }

    public static class Video extends Advertiser
    {
        private MVRewardVideoHandler _RewardVideoHandler;
        private AdListener _AdListener;
        /**
         * Set true just before the handler's show and set false by onShowFail. show returns this
         * value right after calling the handler, so the result is false only if the failure
         * callback ran during that call.
         */
        private boolean _AdShowSuccess = false;
        /**
         * Set only by a load success on the current handler, and cleared when show uses the ad.
         */
        private boolean _IsReady = false;
        private String _AdUnitId;
        private Activity _Activity;

        public Video(Activity activity, String apiKey, String appId, String adUnitId)
        {
            _Activity = activity;
            _AdUnitId = adUnitId;
            initialize(activity, apiKey, appId);

            loadAd();
        }

        public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
        {
            String apiKey = cfg.get("apiKey");
            String appId = cfg.get("appId");
            String adUnitId = cfg.get("adUnitId");

            if (apiKey != null && appId != null && adUnitId != null)
                return new Video(a, apiKey, appId, adUnitId);

            return null;
        }

        /**
         * Replaces the handler on each call rather than reloading the old one; callbacks from the
         * old handler still run but can no longer mark the new one ready.
         */
        public void loadAd()
        {
            _RewardVideoHandler = new MVRewardVideoHandler(_Activity, _AdUnitId);
            // Captured so each callback can tell, by identity comparison with the field, whether
            // its handler is still the current one.
            final MVRewardVideoHandler handler = _RewardVideoHandler;
            _RewardVideoHandler.setRewardVideoListener(new RewardVideoListener()
            {
                @Override
                public void onVideoLoadSuccess(String s)
                {
                    Version1Ads.log("MobvistaVideo: onInterstitialLoadSuccess: " + s);
                    // A load of a handler that a later loadAd replaced readies nothing.
                    if (handler == _RewardVideoHandler)
                        _IsReady = true;
                }

                @Override
                public void onVideoLoadFail(String s)
                {
                    Version1Ads.log("MobvistaVideo: onVideoLoadFail: " + s);
                }

                @Override
                public void onAdShow()
                {
                    Version1Ads.log("MobvistaVideo: onAdShow");
                }

                // Completion is reported whether or not the video was watched to the end;
                // isComplete and the reward values are only logged. A fresh handler is then loaded
                // for the next show.
                @Override
                public void onAdClose(boolean isComplete, String rewardName, float rewardAmount)
                {
                    Version1Ads.log("MobvistaVideo: onAdClose: " + rewardName + ": " + rewardAmount);

                    if (_AdListener != null)
                        _AdListener.adComplete();

                    loadAd();
                }

                // The listener is not notified here; only a close reaches adComplete.
                @Override
                public void onShowFail(String s)
                {
                    Version1Ads.log("MobvistaVideo: onShowFail: " + s);
                    _AdShowSuccess = false;
                    loadAd();
                }

                @Override
                public void onVideoAdClicked(String s)
                {
                    Version1Ads.log("MobvistaVideo: onVideoAdClicked: " + s);
                    if (_AdListener != null)
                        _AdListener.adClickedOut();
                }
            });

            _RewardVideoHandler.load();
        }

        public boolean show(AdListener listener)
        {
            _AdListener = listener;

            // Clearing the flag before showing means a second show before the next load success
            // returns false instead of replaying the same ad.
            if (_IsReady)
            {
                _IsReady = false;
                _AdShowSuccess = true;
                _RewardVideoHandler.show("");
                return _AdShowSuccess;
            }
            else
            {
                // The reload is posted to the UI thread, so it runs after this call has returned
                // false; Display instead reloads directly on the calling thread.
                _Activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadAd();
                    }
                });
            }

            return false;
        }

        /**
         * Unlike show, which checks _IsReady, this asks the current handler whether it is ready.
         */
        public boolean isAvailable(AdListener listener)
        {
            return _RewardVideoHandler.isReady();
        }
    }

    public static class Display extends Advertiser
    {
        private MVInterstitialHandler _InterstitialHandler;
        private AdListener _AdListener;
        private boolean _ShowSuccess;
        private boolean _IsReady;
        private String _AdUnitId;
        private Activity _Activity;

        public Display(Activity activity, String apiKey, String appId, String adUnitId)
        {
            _Activity = activity;
            _AdUnitId = adUnitId;
            _IsReady = false;
            _ShowSuccess = false;
            initialize(activity, apiKey, appId);
            loadAd();
        }

        public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
        {
            String apiKey = cfg.get("apiKey");
            String appId = cfg.get("appId");
            String adUnitId = cfg.get("adUnitId");

            if (apiKey != null && appId != null && adUnitId != null)
                return new Display(a, apiKey, appId, adUnitId);

            return null;
        }

        public void loadAd()
        {
            // The ad unit is passed to the handler in a property map under the key "unit_id".
            final HashMap<String, Object> props = new HashMap<String, Object>();
            props.put("unit_id", _AdUnitId);
            _InterstitialHandler = new MVInterstitialHandler(_Activity, props);
            final MVInterstitialHandler handler = _InterstitialHandler;
            _InterstitialHandler.setInterstitialListener(new InterstitialListener()
            {
                @Override
                public void onInterstitialLoadSuccess()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialLoadSuccess");
                    // A load of a handler that a later loadAd replaced readies nothing.
                    if (handler == _InterstitialHandler)
                        _IsReady = true;
                }

                @Override
                public void onInterstitialLoadFail(String s)
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialLoadFail: " + s);
                    // A failed load of the current handler clears readiness; failures from
                    // replaced handlers are ignored.
                    if (handler == _InterstitialHandler)
                        _IsReady = false;
                }

                @Override
                public void onInterstitialShowSuccess()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialShowSuccess");
                }

                // As in Video, the listener is not told about the failure; a new handler is loaded
                // instead.
                @Override
                public void onInterstitialShowFail(String s)
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialShowFail: " + s);
                    _ShowSuccess = false;
                    loadAd();
                }

                @Override
                public void onInterstitialClosed()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialClosed");

                    if (_AdListener != null)
                        _AdListener.adComplete();

                    loadAd();
                }

                @Override
                public void onInterstitialAdClick()
                {
                    Version1Ads.log("MobvistaDisplay: onInterstitialAdClick");
                    if (_AdListener != null)
                        _AdListener.adClickedOut();
                }
            });

            // Display starts loading with preload, where Video calls load.
            _InterstitialHandler.preload();
        }

        public boolean show(AdListener listener)
        {
            _AdListener = listener;

            if (_IsReady)
            {
                _IsReady = false;
                _ShowSuccess = true;
                _InterstitialHandler.show();
                return _ShowSuccess;
            }
            else
            {
                loadAd();
            }

            return false;
        }

        /**
         * Reports the same flag that show checks, so a true result means the next show will call
         * the handler.
         */
        public boolean isAvailable(AdListener listener)
        {
            return _IsReady;
        }
    }
}
