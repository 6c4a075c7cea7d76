package com.manage.managesdk.settings;

import android.content.Context;

/** Stand-in for the Manage SDK's settings factory (the SDK is not served here). */
public class SettingsManagerFactory {
    public static PublicSettingsManager getPublicSettingsManager(Context context) {
        return new PublicSettingsManager(context.getSharedPreferences("managesdk", Context.MODE_PRIVATE));
    }
}
