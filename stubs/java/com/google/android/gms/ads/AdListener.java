package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' listener (the SDK is not served here). */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLoaded() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
