package com.facebook.ads;

/** Stand-in for Audience Network's ad (the SDK is not served here). */
public interface Ad {}
