package com.applovin.sdk;

/** Stand-in for AppLovin's ad (the SDK is not served here). */
public interface AppLovinAd {}
