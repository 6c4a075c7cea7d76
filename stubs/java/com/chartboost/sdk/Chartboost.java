package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Libraries.CBLogging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.AdScreen;

/**
 * Stand-in for Chartboost's static SDK (the SDK is not served here). It keeps the lifecycle
 * calls it is given, so a run can see them forwarded.
 */
public class Chartboost {
    private static ChartboostDelegate delegate;
    private static final Set<String> cached = new HashSet<>();
    private static boolean started;
    private static boolean autoCache;
    private static CBLogging.Level level = CBLogging.Level.NONE;
    public static final List<String> lifecycle = new ArrayList<>();

    /**
     * The app id and signature are ignored, so any pair starts the session, whereas Chartboost
     * checks them with its servers.
     */
    public static void startWithAppId(Activity activity, String appId, String signature) { started = true; }

    public static void setDelegate(ChartboostDelegate d) { delegate = d; }

    public static void setAutoCacheAds(boolean enable) { autoCache = enable; }

    public static void setLoggingLevel(CBLogging.Level l) { level = l; }

    public static void cacheInterstitial(final String location) {
        if (!started) return;
        AdScreen.loaded(new Runnable() {
            public void run() {
                cached.add(location);
                if (delegate != null) delegate.didCacheInterstitial(location);
            }
        });
    }

    public static boolean hasInterstitial(String location) { return cached.contains(location); }

    public static void showInterstitial(final String location) {
        if (!cached.remove(location)) return;
        AdScreen.show("chartboost", new Runnable() {
            public void run() {
                if (delegate != null) delegate.didCloseInterstitial(location);
                if (autoCache) cacheInterstitial(location);
            }
        }, new Runnable() {
            public void run() { if (delegate != null) delegate.didClickInterstitial(location); }
        });
    }

    public static void onCreate(Activity activity) { lifecycle.add("create"); }
    public static void onStart(Activity activity) { lifecycle.add("start"); }
    public static void onStop(Activity activity) { lifecycle.add("stop"); }
    public static void onPause(Activity activity) { lifecycle.add("pause"); }
    public static void onResume(Activity activity) { lifecycle.add("resume"); }
    public static void onDestroy(Activity activity) { lifecycle.add("destroy"); }

    /** True while an ad is on screen: the back press closes it. */
    public static boolean onBackPressed() {
        lifecycle.add("back");
        if ("chartboost".equals(AdScreen.shown())) {
            AdScreen.close();
            return true;
        }
        return false;
    }
}
