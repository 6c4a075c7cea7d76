/*
 * Adapts a Smaato video ad to Advertiser in the same way as the interstitial adapter, with video
 * playability as the readiness check. The constructor sets publisher and adspace ids, attaches a
 * listener and starts loading. show installs the caller's AdListener and plays the video on the UI
 * thread. The listener reports click-outs and closes to that AdListener and requests the next
 * video on close.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.smaato.soma.video.VASTAdListener;
import com.smaato.soma.video.Video;

import java.util.Map;

/**
 * Smaato video ads, loaded again after each close.
 */
public class AdvertiserSmaatoVideo extends Advertiser {

    /**
     * Needs publisherId and adspaceId, both valid long values; otherwise null.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        // Both keys must be present; missing keys give null silently.
        String publisherId = configuration.get("publisherId");
        String adspaceId = configuration.get("adspaceId");
        if (publisherId != null && adspaceId != null) {
            try {
                // A value outside the long range, e.g. "99999999999999999999", also throws
                // NumberFormatException and gives null.
                return new AdvertiserSmaatoVideo(activity, Long.parseLong(publisherId), Long.parseLong(adspaceId));
            } catch (NumberFormatException e) {
                Version1Ads.log("SmaatoVideo: publisherId and adspaceId must be valid long values");
            }
        }
        return null;
    }

    /**
     * A single Video instance serves all shows and is reloaded after each one.
     */
    private Video _Video;
    private Activity _Activity;
    /**
     * Remains the last shown listener after close; null until the first successful show.
     */
    private AdListener _Listener;

    public AdvertiserSmaatoVideo(Activity activity, long publisherId, long adspaceId) {
        _Activity = activity;
        _Video = new Video(activity);
        _Video.getAdSettings().setPublisherId(publisherId);
        _Video.getAdSettings().setAdspaceId(adspaceId);
        _Video.setVastAdListener(new VASTAdListener() {
            @Override
            public void onReadyToShow() {
                Version1Ads.log("SmaatoVideo: onReadyToShow");
            }

            @Override
            public void onWillShow() {
                Version1Ads.log("SmaatoVideo: onWillShow");
            }

            @Override
            public void onWillOpenLandingPage() {
                Version1Ads.log("SmaatoVideo: onWillOpenLandingPage");
                // Callbacks arriving before any show have no listener and are only logged.
                if (_Listener != null) {
                    _Listener.adClickedOut();
                }
            }

            @Override
            public void onWillClose() {
                Version1Ads.log("SmaatoVideo: onWillClose");
                if (_Listener != null) {
                    _Listener.adComplete();
                }
                // The reload comes after the completion report, so the listener runs before the
                // next load begins.
                _Video.asyncLoadNewBanner();
            }

            @Override
            public void onFailedToLoadAd() {
                // Only logged; a later show that finds nothing playable starts the next load.
                Version1Ads.log("SmaatoVideo: onFailedToLoadAd");
            }
        });
        _Video.asyncLoadNewBanner();
    }

    @Override
    public boolean show(AdListener listener) {
        // Nothing playable: a load is requested for next time and the caller gets false.
        if (!_Video.isVideoPlayable()) {
            _Video.asyncLoadNewBanner();
            return false;
        }
        _Listener = listener;
        // The show call is moved to the UI thread, so true means it was scheduled, not that
        // playback has begun.
        _Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _Video.show();
            }
        });
        return true;
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return _Video.isVideoPlayable();
    }
}
