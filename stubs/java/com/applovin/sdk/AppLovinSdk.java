package com.applovin.sdk;

import android.content.Context;

/** Stand-in for AppLovin's SDK object (the SDK is not served here). */
public class AppLovinSdk {
    private static AppLovinSdk instance;

    public static void initializeSdk(Context context) {
        if (instance == null) instance = new AppLovinSdk();
    }

    public static AppLovinSdk getInstance(Context context) {
        initializeSdk(context);
        return instance;
    }
}
