package com.manage.managesdk.utils;

/** Stand-in for the Manage SDK's Base64 helper (the SDK is not served here); Android's does the work. */
public class Base64 {
    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
