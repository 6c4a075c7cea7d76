package com.amazon.device.ads;

/** Stand-in for Amazon Mobile Ads' registration (the SDK is not served here). */
public class AdRegistration {
    static String appKey;
    static boolean logging;

    public static void enableLogging(boolean enable) { logging = enable; }

    /** An empty key is refused, as the SDK refuses a key it can't use. */
    public static void setAppKey(String key) {
        if (key == null || key.trim().isEmpty()) throw new IllegalArgumentException("Invalid application key");
        appKey = key;
    }
}
