package com.dravilix.coup;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.StandInBillingService;
import com.dravilix.engine.Device;
import com.dravilix.engine.Engine;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts Coup as Android does, with the engine stand-in and the device's billing stand-in, and
 * drives it as the engine does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CoupTest {
    protected ActivityController<Coup> controller;
    protected Coup coup;
    protected StandInBillingService billing;

    @Before
    public void startCoup() {
        Engine.clear();
        // The app's code reads Robolectric's clock, which starts near 1970: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        billing = Device.installBilling();
        controller = Robolectric.buildActivity(Coup.class).setup();
        coup = controller.get();
    }

    @After
    public void stopParse() {
        ParseReset.afterTest();
    }

    /** How long a Parse round trip may take: time for one timed-out request and its retry. */
    protected static final long PARSE_WAIT_MS = 30000;

    /** Runs the main looper until the condition holds: the test thread is the main thread. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + PARSE_WAIT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the engine got " + Engine.calls());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Dispatches the queued Parse callbacks, as the engine does each frame, until name arrives. */
    protected Engine.Call dispatched(String name) {
        until(() -> {
            coup.gameUtility_DispatchParseCallbacks();
            return Engine.find(name) != null;
        });
        return Engine.await(name, 0);
    }

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /** Signs a new user up through the engine's calls, then gives it userDetails, userStats and friendList. */
    protected ParseUser signUpPlayer(String name) {
        Object user = coup.gameUtility_GetNewParseUser();
        coup.gameUtility_SetUserNameAndPassword(user, name, "secret");
        coup.gameUtility_SetEmailOnParseUser(user, name + "@example.com");
        coup.gameUtility_SignUpInBackgroundWithBlock(user, 1);
        Engine.Call done = dispatched("SignUpInBackgroundWithBlockFinished");
        if (!(Boolean) done.arg(0)) throw new AssertionError("sign-up failed: " + done);
        for (String key : new String[] { "userDetails", "userStats", "friendList" }) {
            Object child = coup.gameUtility_GetNewParseObject(Character.toUpperCase(key.charAt(0)) + key.substring(1));
            coup.gameUtility_SetStringOnParseObject(child, "owner", name);
            coup.gameUtility_SetACLOnParseObject(child, coup.gameUtility_GetNewACL(user, true));
            coup.gameUtility_SetSubObjectOnParseObject(user, key, child);
        }
        coup.gameUtility_SaveInBackgroundWithBlock(user, 2);
        done = dispatched("SaveInBackgroundWithBlockFinished");
        if (!(Boolean) done.arg(1)) throw new AssertionError("saving the user failed: " + done);
        return (ParseUser) user;
    }

    /** Saves an object through the engine's save-all call and waits for its id. */
    protected ParseObject saved(Object object) {
        coup.gameUtility_SaveAllInBackground(new Object[] { object });
        until(() -> ((ParseObject) object).getObjectId() != null && !((ParseObject) object).isDirty());
        return (ParseObject) object;
    }
}
