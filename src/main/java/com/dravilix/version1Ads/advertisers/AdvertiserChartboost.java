/*
 * Routes Chartboost's static SDK through the Advertiser interface, using the single location
 * "Default". The constructor starts the SDK and installs a delegate that reports closed
 * interstitials and caches the next one. It also enables auto-caching, sets logging from the
 * debugging flag, calls onCreate and onStart for the given activity, and caches a first
 * interstitial. The lifecycle overrides forward activity events to Chartboost; all but onDestroy
 * first check _IsInitialized.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.dravilix.version1Ads.Version1Ads;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;

import java.util.Map;

public class AdvertiserChartboost extends Advertiser {

    AdListener _Listener;

    /**
     * The factory requires both "appId" and "signature"; if either is missing it returns null.
     */
    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        String appId = configuration.get("appId");
        String signature = configuration.get("signature");
        if (appId != null && signature != null) {
            return new AdvertiserChartboost(activity, appId, signature);
        }
        return null;
    }

    /**
     * This flag gates lifecycle forwarding. It is set at the very start of the constructor.
     */
    private boolean _IsInitialized = false;

    public AdvertiserChartboost(Activity activity, String appId, String signature) {
        _IsInitialized = true;

        Chartboost.startWithAppId(activity, appId, signature);

        // The delegate reads this instance's _Listener, which only a successful show sets. Before
        // that, the null check skips the notification.
        Chartboost.setDelegate(new ChartboostDelegate() {

            @Override
            public void didCloseInterstitial(String location) {
                if (_Listener != null) {
                    _Listener.adComplete();
                }
                loadAdInternal();
            }
        });

        Chartboost.setAutoCacheAds(true);

        if (Version1Ads.isDebuggingEnabled()) {
            Chartboost.setLoggingLevel(CBLogging.Level.ALL);
        }
        else {
            Chartboost.setLoggingLevel(CBLogging.Level.NONE);
        }

        // Calls onCreate and onStart for the activity passed in, so the SDK sees it as started
        // before the first cache request.
        Chartboost.onCreate(activity);
        Chartboost.onStart(activity);

        loadAdInternal();
    }

    private void loadAdInternal() {
        // Every cache request, display and readiness check in this class uses the same "Default"
        // location.
        Chartboost.cacheInterstitial("Default");
    }

    public boolean show(AdListener listener) {
        // hasInterstitial reads the cache filled by cacheInterstitial or auto-caching. When the
        // cache is empty, another cache is requested and false is returned.
        if (Chartboost.hasInterstitial("Default")) {
            _Listener = listener;
            Chartboost.showInterstitial("Default");
            return true;
        }
        else {
            loadAdInternal();
        }
        return false;
    }

    public boolean isAvailable(AdListener listener) {
        return Chartboost.hasInterstitial("Default");
    }

    @Override
    public void onStart(Activity activity) {
        if (_IsInitialized) {
            try {
                // Exceptions from Chartboost.onStart are discarded here, unlike in the other
                // forwarders.
                Chartboost.onStart(activity);
            }
            catch(Exception e) {
                // Ignore startup errors
            }
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (_IsInitialized) {
            Chartboost.onStop(activity);
        }
    }

    @Override
    public void onPause(Activity activity) {
        if (_IsInitialized) {
            Chartboost.onPause(activity);
        }
    }

    @Override
    public void onResume(Activity activity) {
        if (_IsInitialized) {
            Chartboost.onResume(activity);
        }
    }

    @Override
    public void onDestroy(Activity activity) {
        // Forwarded without checking _IsInitialized.
        Chartboost.onDestroy(activity);
    }

    @Override
    public boolean onBackPressed() {
        // Returns Chartboost's own result, so the caller can tell whether the SDK handled the back
        // press.
        return Chartboost.onBackPressed();
    }
}
