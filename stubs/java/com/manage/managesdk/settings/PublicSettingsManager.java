package com.manage.managesdk.settings;

import android.content.SharedPreferences;

/** Stand-in for the Manage SDK's public settings (the SDK is not served here). */
public class PublicSettingsManager {
    private final SharedPreferences preferences;

    PublicSettingsManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isPlayServicesCheckEnabled() {
        return preferences.getBoolean("playServicesCheck", false);
    }
}
