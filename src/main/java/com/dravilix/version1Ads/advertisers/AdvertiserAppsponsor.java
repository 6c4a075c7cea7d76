/*
 * Wraps one interstitial ad behind the Advertiser interface: the constructor creates and preloads
 * it, show presents it only when ready, and the callback reloads after each dismissal or load
 * failure so another ad is queued.
 */
package com.dravilix.version1Ads.advertisers;

import android.app.Activity;

import com.dravilix.version1Ads.AdListener;
import com.dravilix.version1Ads.Advertiser;
import com.manage.managesdk.InterstitialAd;
import com.manage.managesdk.InterstitialAdListener;

public class AdvertiserAppsponsor extends Advertiser
{
	private InterstitialAd _InterstitialAd;
	private AdListener _Listener;

	public AdvertiserAppsponsor(Activity activity, String zoneId)
	{
		_InterstitialAd = new InterstitialAd(activity, zoneId);
		_InterstitialAd.setInterstitialAdListener(new InterstitialAdListener() {

			public void willAppear() {
			}

			public void willDisappear(DisappearReason reason) {
				_Listener.adComplete();
				
				_InterstitialAd.load();
			}

			public void popoverDidFailToLoadWithError(Exception e) {
				
				// Retries the load so isAvailable can become true later.
				_InterstitialAd.load();
			}

			public void didCacheInterstitial() {
			}

			public void onRewardedAdFinished() {
			}

		});
		
		_InterstitialAd.load();
	}
	
	public boolean show(AdListener listener)
	{
		if (_InterstitialAd.isReady()) {

			// Stored before presentAd so that willDisappear can notify the caller of this show.
			_Listener = listener;
			_InterstitialAd.presentAd();

			return true;
		}

		return false;
	}

	public boolean isAvailable(AdListener listener)
	{
		return _InterstitialAd.isReady();
	}
}
