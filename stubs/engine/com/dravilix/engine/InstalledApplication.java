package com.dravilix.engine;

import com.dravilix.coup.CoupApplication;

/**
 * The game's application as the stand-in device runs it (robolectric.properties names it):
 * installed first, then the application's own set-up.
 */
public class InstalledApplication extends CoupApplication {
    @Override
    public void onCreate() {
        Device.install(this);
        super.onCreate();
    }
}
