package com.tremorvideo.sdk.android.videoad;

import android.app.Activity;
import android.content.Context;

import standin.AdScreen;

/**
 * Stand-in for Tremor Video's static SDK (the SDK is not served here). A shown ad stays on the
 * stand-in ad screen until it is closed, which reports adComplete to the state listener.
 */
public class TremorVideo {
    public interface AdStateListener {
        void adComplete(boolean success, int responseCode);
    }

    private static String appId;
    private static AdStateListener listener;
    private static boolean ready;

    public static void initialize(Context context, String id) { appId = id; }

    public static void setAdStateListener(AdStateListener l) { listener = l; }

    public static void loadAd() {
        AdScreen.loaded(new Runnable() {
            public void run() { ready = appId != null; }
        });
    }

    public static boolean isAdReady() { return ready; }

    public static boolean showAd(Activity activity, final int requestCode) {
        if (!ready) return false;
        ready = false;
        AdScreen.show("tremor", new Runnable() {
            public void run() { if (listener != null) listener.adComplete(true, requestCode); }
        }, null);
        return true;
    }
}
