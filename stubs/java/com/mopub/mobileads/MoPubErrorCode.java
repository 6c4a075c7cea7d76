package com.mopub.mobileads;

/** Stand-in for MoPub's error codes (the SDK is not served here). */
public enum MoPubErrorCode {
    NO_FILL, MISSING_AD_UNIT_ID
}
