package com.dravilix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's side of a run: Google Play's billing service installed for the
 * intent the game binds.
 */
public final class Device {
    private Device() {}

    /** Installs a billing stand-in that answers the game's bind intent, and returns it. */
    public static StandInBillingService installBilling() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService billing = new StandInBillingService(app);
        Intent bind = new Intent(StandInBillingService.ACTION_BIND).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInBillingService"), billing);
        return billing;
    }
}
