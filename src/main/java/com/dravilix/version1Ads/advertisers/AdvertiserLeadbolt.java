/*
 * Wraps the Leadbolt AppTracker SDK as an Advertiser for one fixed placement, "inapp". The
 * constructor starts a session with auto caching, asks for that placement to be cached, and
 * registers a module listener whose close and click callbacks go to the listener stored by the
 * latest successful show. show displays the placement only when AppTracker reports it ready;
 * otherwise it asks for caching again and returns false.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;

import java.util.Map;

public class AdvertiserLeadbolt extends Advertiser
{
    private AdListener _Listener;
    private Activity _Activity;
    /**
     * Every cache, readiness and display call uses this one placement name.
     */
    private String _Placement = "inapp";

    public AdvertiserLeadbolt(Activity activity, String apiKey)
    {
        _Activity = activity;
        AppTracker.startSession(activity, apiKey, AppTracker.ENABLE_AUTO_CACHE);
        AppTracker.loadModuleToCache(activity, _Placement);
        AppTracker.setModuleListener(new AppModuleListener()
        {
            @Override
            public void onModuleLoaded(String s)
            {

            }

            @Override
            public void onModuleFailed(String p, String s, boolean b)
            {
                Version1Ads.log("Leadbolt, ad failed.");
            }

            @Override
            public void onModuleCached(String s)
            {
                Version1Ads.log("Leadbolt, ad cached.");
            }

            // Reports the end of the ad to the listener that show stored before displaying the
            // placement.
            @Override
            public void onModuleClosed(String p, boolean b)
            {
                Version1Ads.log("Leadbolt, ad closed.");
                _Listener.adComplete();
            }

            @Override
            public void onModuleClicked(String p)
            {
                Version1Ads.log("Leadbolt, ad clicked.");
                _Listener.adClickedOut();
            }
        });

        requestAd();
    }

    private void requestAd()
    {
        AppTracker.loadModuleToCache(_Activity, _Placement);
    }

    /**
     * Returns null when the configuration has no "apiKey", so no advertiser is created.
     */
    public static Advertiser createWithConfiguration(Activity a, Map<String, String> cfg)
    {
        String key = cfg.get("apiKey");

        if (key != null)
            return new AdvertiserLeadbolt(a, key);

        return null;
    }

    public boolean show(AdListener listener)
    {
        // When not ready, this requests caching and returns false without changing the stored
        // listener.
        if (!AppTracker.isAdReady(_Placement))
        {
            requestAd();
            return false;
        }

        _Listener = listener;

        // The listener is stored before this call so the close and click callbacks can reach it.
        AppTracker.loadModule(_Activity, _Placement);

        return true;
    }

    public boolean isAvailable(AdListener listener)
    {
        return AppTracker.isAdReady(_Placement);
    }
}
