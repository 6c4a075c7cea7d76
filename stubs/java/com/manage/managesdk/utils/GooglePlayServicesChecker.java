package com.manage.managesdk.utils;

import android.app.Activity;

/** Stand-in for the Manage SDK's Play services check (the SDK is not served here). */
public class GooglePlayServicesChecker {
    /** True when Google Play services are installed on the device. */
    public static boolean checkPlayServices(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
