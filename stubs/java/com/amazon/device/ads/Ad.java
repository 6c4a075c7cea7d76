package com.amazon.device.ads;

/** Stand-in for Amazon Mobile Ads' ad type (the SDK is not served here). */
public interface Ad {}
