/*
 * Wraps the IronSource mediation SDK as two ad sources, an interstitial (Display) and a rewarded
 * video (Video), each built by a static createWithConfiguration factory that reads an "appKey"
 * entry. Both share one SDK initialization guarded by a static flag. Whichever instance is
 * constructed first initializes the SDK and becomes the one that forwards activity pause and
 * resume to it. Each instance registers itself as the SDK listener for its kind of ad. show only
 * starts an ad the SDK reports as ready; otherwise it returns false. Close and show-failure
 * callbacks report completion to the AdListener stored by the latest successful show.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Map;

public class AdvertiserIronsource
{
    /**
     * Process-wide flag shared by Display and Video, so IronSource.init runs once no matter how
     * many advertisers are created.
     */
    private static boolean _SharedInstanceInitialized = false;

    /**
     * Returns true only for the call that actually initialized the SDK; later calls, even with a
     * different appId, change nothing and return false. The flag is set before init is called, so
     * init is not retried if it throws.
     */
    protected static boolean initializeSharedInstance(Activity activity, String appId)
    {
        if (!_SharedInstanceInitialized)
        {
            _SharedInstanceInitialized = true;
            IronSource.init(activity, appId);

            return true;
        }

        return false;
    }

    public static class Display extends Advertiser implements InterstitialListener
    {
        private AdListener _Listener;
        /**
         * True only on the instance whose construction initialized the SDK, so only that instance
         * forwards lifecycle events even when both Display and Video exist.
         */
        private boolean _Manager = false;
        Activity _Activity;

        public Display(Activity activity, String appId)
        {
            // Initializing first means the listener registration and the load below run against an
            // initialized SDK.
            _Manager = initializeSharedInstance(activity, appId);
            _Activity = activity;

            IronSource.setInterstitialListener(this);
            requestAd();
        }

        /**
         * Returns null when the configuration has no "appKey", so no advertiser is created; other
         * entries are ignored.
         */
        public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
        {
            String appKey = cfg.get("appKey");

            if (appKey != null)
                return new Display(a, appKey);

            return null;
        }

        /**
         * When no interstitial is ready this starts a new load and returns false without storing
         * the listener, so callbacks keep going to the listener of the last successful show.
         */
        public boolean show(AdListener listener)
        {
            if (!IronSource.isInterstitialReady())
            {
                requestAd();
                return false;
            }

            _Listener = listener;

            // The show call is posted to the activity's UI thread, so show returns true before the
            // ad is on screen; a failure then arrives through onInterstitialAdShowFailed.
            _Activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    IronSource.showInterstitial();
                }
            });

            return true;
        }

        /**
         * The listener argument is unused; readiness comes straight from the SDK.
         */
        public boolean isAvailable(AdListener listener)
        {
            return IronSource.isInterstitialReady();
        }

        private void requestAd()
        {
            IronSource.loadInterstitial();
        }

        public void onPause(Activity activity)
        {
            if (_Manager)
                IronSource.onPause(activity);
        }

        public void onResume(Activity activity)
        {
            if (_Manager)
                IronSource.onResume(activity);
        }

        // InterstitialListener interface implementation
        @Override
        public void onInterstitialAdReady()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdReady");
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError)
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdLoadFailed: " +
                    ironSourceError.getErrorMessage());
        }

        @Override
        public void onInterstitialAdOpened()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdOpened");
        }

        /**
         * Completes the current listener, then loads the next interstitial so a later show can
         * find one ready.
         */
        @Override
        public void onInterstitialAdClosed()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdClosed");
            if (_Listener != null)
                _Listener.adComplete();

            requestAd();
        }

        @Override
        public void onInterstitialAdShowSucceeded()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdShowSucceeded");
        }

        /**
         * Reports completion even though nothing was shown, so a caller waiting for adComplete is
         * released; no new load is requested here.
         */
        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError)
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdShowFailed: " +
                    ironSourceError.getErrorMessage());

            if (_Listener != null)
                _Listener.adComplete();
        }

        @Override
        public void onInterstitialAdClicked()
        {
            Version1Ads.log("IronsourceDisplay: onInterstitialAdShowSucceeded");

            if (_Listener != null)
                _Listener.adClickedOut();
        }
    }

    public static class Video extends Advertiser implements RewardedVideoListener
    {
        private AdListener _Listener;
        private boolean _Manager = false;

        public Video(Activity activity, String appId)
        {
            _Manager = initializeSharedInstance(activity, appId);

            IronSource.setRewardedVideoListener(this);
            requestAd();
        }

        public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
        {
            String appKey = cfg.get("appKey");

            if (appKey != null)
                return new Video(a, appKey);

            return null;
        }

        /**
         * Unlike Display, the rewarded video is shown directly on the calling thread rather than
         * posted to the UI thread.
         */
        public boolean show(AdListener listener)
        {
            if (!IronSource.isRewardedVideoAvailable())
            {
                requestAd();
                return false;
            }

            _Listener = listener;
            IronSource.showRewardedVideo();

            return true;
        }

        /**
         * The listener argument is unused; availability comes from the SDK.
         */
        public boolean isAvailable(AdListener listener)
        {
            return IronSource.isRewardedVideoAvailable();
        }

        private void requestAd()
        {
        }

        public void onPause(Activity activity)
        {
            if (_Manager)
                IronSource.onPause(activity);
        }

        public void onResume(Activity activity)
        {
            if (_Manager)
                IronSource.onResume(activity);
        }

        // RewardedVideoListener interface implementation
        @Override
        public void onRewardedVideoAdOpened()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdOpened");
        }

        /**
         * Completion goes to the listener when the video closes. The reward callback below only
         * logs, so the listener is not told whether a reward was earned.
         */
        @Override
        public void onRewardedVideoAdClosed()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdClosed");

            if (_Listener != null)
                _Listener.adComplete();
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available)
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAvailabilityChanged: " + available);
        }

        @Override
        public void onRewardedVideoAdStarted()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdStarted");
        }

        @Override
        public void onRewardedVideoAdEnded()
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdEnded");
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement)
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdRewarded: " +
                    placement.getPlacementName());
        }

        /**
         * Completes the listener on a failed show so the caller is not left waiting for a close
         * that will not come.
         */
        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError)
        {
            Version1Ads.log("IronsourceVideo: onRewardedVideoAdShowFailed: " +
                    ironSourceError.getErrorMessage());

            if (_Listener != null)
                _Listener.adComplete();
        }
    }
}
