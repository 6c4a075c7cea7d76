/*
 * Base class for interstitial ad providers. Every method is a no-op default: show and isAvailable
 * return false, the lifecycle hooks do nothing, and onBackPressed returns false unless a subclass
 * overrides it.
 */
package com.dravilix.version1Ads;

import android.app.Activity;

public abstract class Advertiser {

    public boolean show(AdListener listener) {return false;}
    public boolean isAvailable(AdListener listener) {return false;}
    public void onStart(Activity activity) {}
    public void onStop(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onResume(Activity activity) {}
    public void onDestroy(Activity activity) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public boolean onBackPressed() {return false;}
}
