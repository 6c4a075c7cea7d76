package com.chartboost.sdk;

/** Stand-in for Chartboost's delegate (the SDK is not served here). */
public abstract class ChartboostDelegate {
    public void didCacheInterstitial(String location) {}
    public void didCloseInterstitial(String location) {}
    public void didClickInterstitial(String location) {}
}
