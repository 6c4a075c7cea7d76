/*
 * Boots Coup under Robolectric with billing installed, runs the main looper for up to five seconds
 * until an alert dialog appears, then prints the activity's state, Parse settings, helpers, ad
 * consent and the engine calls so far.
 */
package com.dravilix.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.dravilix.coup.Coup;
import com.dravilix.coup.R;
import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the game the way Android does, under Robolectric with the engine stand-in in place:
 * the application (which sets Parse up), then Coup through create, start and resume. Prints what
 * came up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Device.installBilling();
        ActivityController<Coup> controller = Robolectric.buildActivity(Coup.class).setup();
        Coup coup = controller.get();
        long end = System.currentTimeMillis() + 5000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();

        System.out.println("== Coup started ==");
        System.out.println("activity: " + coup.getClass().getName() + ", finishing " + coup.isFinishing()
                + ", in front: " + coup.isForeground());
        System.out.println("Parse server: " + coup.getString(R.string.parse_server_url)
                + " (application id " + coup.getString(R.string.parse_application_id) + ")");
        System.out.println("installation: " + (ParseInstallation.getCurrentInstallation() != null));
        System.out.println("engine view: " + coup._View.getClass().getSimpleName());
        System.out.println("resource tutorial-subs: 0x" + Integer.toHexString(coup.getResourceId("tutorial-subs")));
        System.out.println("resource skip: 0x" + Integer.toHexString(coup.getResourceId("skip")));
        System.out.println("helpers: " + coup._Version1Ads + ", " + coup._MusicPlayer + ", " + coup._InAppPurchase + ", "
                + coup._PhotoPicker + ", " + coup._Sharing + ", " + coup._MessageComposer + ", " + coup._GooglePlay + ", " + coup._Contacts);
        System.out.println("ad consent: " + coup._Version1Ads.hasPersonalizedAdConsent()
                + ", dialog: " + (consent == null ? "none" : "\"" + shadowOf(consent).getTitle() + "\" showing " + consent.isShowing()));
        System.out.println("engine calls so far: " + Engine.calls());
    }
}
