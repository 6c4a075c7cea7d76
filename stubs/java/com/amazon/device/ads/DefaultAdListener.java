package com.amazon.device.ads;

/** Stand-in for Amazon Mobile Ads' ad listener (the SDK is not served here). */
public class DefaultAdListener {
    public void onAdDismissed(Ad ad) {}
}
