package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;

import standin.AdScreen;

/**
 * Stand-in for AppLovin's interstitial (the SDK is not served here): each dialog preloads one ad.
 */
public class AppLovinInterstitialAd {
    /**
     * The SDK and context are ignored here.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new Dialog();
    }

    static class Dialog implements AppLovinInterstitialAdDialog, AppLovinAd {
        AppLovinAdDisplayListener display;
        AppLovinAdClickListener click;
        boolean ready;
        boolean showing;

        Dialog() {
            AdScreen.loaded(new Runnable() {
                public void run() { ready = true; }
            });
        }

        public void setAdDisplayListener(AppLovinAdDisplayListener listener) { display = listener; }

        public void setAdClickListener(AppLovinAdClickListener listener) { click = listener; }

        public boolean isAdReadyToDisplay() { return ready; }

        public void show() {
            if (!ready) return;
            ready = false;
            showing = true;
            if (display != null) display.adDisplayed(this);
            AdScreen.show("applovin", new Runnable() {
                public void run() { dismiss(); }
            }, new Runnable() {
                public void run() { if (click != null) click.adClicked(Dialog.this); }
            });
        }

        public void dismiss() {
            if (!showing) return;
            showing = false;
            if (display != null) display.adHidden(this);
        }
    }
}
