/*
 * Shows AppLovin interstitials through an ad dialog. The constructor initialises the SDK and calls
 * loadAd, which builds a fresh dialog and attaches display and click listeners. When the ad is
 * hidden, the listener is notified and the dialog is rebuilt. A click dismisses the dialog and
 * reports adClickedOut. Readiness comes from the dialog's isAdReadyToDisplay.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinSdk;
import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;

import java.util.Map;

public class AdvertiserApplovin extends Advertiser {

    public static Advertiser createWithConfiguration(Activity activity, Map<String, String> configuration) {
        // parseBoolean yields true only for "true", in any case. A missing or other value
        // therefore returns null and creates no provider.
        boolean isEnabled = Boolean.parseBoolean(configuration.get("enabled"));
        if (isEnabled) {
            return new AdvertiserApplovin(activity);
        }
        return null;
    }

    AppLovinInterstitialAdDialog _AdDialog;
    AppLovinSdk _Sdk;
    Activity _Activity;
    AdListener _Listener;

    public AdvertiserApplovin(Activity activity) {
        _Activity = activity;

        AppLovinSdk.initializeSdk(activity);
        _Sdk = AppLovinSdk.getInstance(activity);

        loadAd();
    }

    private void loadAd() {
        // Each call replaces _AdDialog with a new dialog and its own listeners.
        _AdDialog = AppLovinInterstitialAd.create(_Sdk, _Activity);
        _AdDialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) { }

            @Override
            public void adHidden(AppLovinAd ad) {
                // The listener is notified first, then a new dialog is created for the next show.
                _Listener.adComplete();
                loadAd();
            }
        });
        _AdDialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                // Closes the dialog before reporting that the user clicked out.
                if (_AdDialog != null) {
                    _AdDialog.dismiss();
                }
                _Listener.adClickedOut();
            }
        });
    }

    @Override
    public boolean show(AdListener listener) {
        // A dialog that is not ready returns false without rebuilding. The dialog is only
        // recreated in adHidden.
        if (_AdDialog.isAdReadyToDisplay()) {
            _Listener = listener;
            _AdDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public boolean isAvailable(AdListener listener) {
        return _AdDialog.isAdReadyToDisplay();
    }
}
