/*
 * Checks that launching the Coup activity builds every helper, leaves the activity in the
 * foreground and resolves resource names. It also checks that ads wait on a personalized-consent
 * dialog, and that analytics events are dropped until then.
 */
package com.dravilix.coup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends CoupTest {
    /** J0: the launcher activity comes up with its helpers, resources and deferred ad set-up. */
    @Test
    public void launchingCoupCreatesHelpersAndDefersAdsUntilConsent() {
        assertNotNull(coup._View);
        assertNotNull(coup._Contacts);
        assertNotNull(coup._GooglePlay);
        assertNotNull(coup._MusicPlayer);
        assertNotNull(coup._InAppPurchase);
        assertNotNull(coup._PhotoPicker);
        assertNotNull(coup._Sharing);
        assertNotNull(coup._MessageComposer);
        assertTrue(coup.isForeground());
        // Names resolve across resource types: "tutorial-subs" is expected to give the raw
        // resource tutorial_subs, and "skip" a mipmap.
        assertEquals(R.raw.tutorial_subs, coup.getResourceId("tutorial-subs"));
        assertEquals(R.mipmap.skip, coup.getResourceId("skip"));

        // The dialog may not exist yet when setup returns, so the test polls until Robolectric
        // reports one.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Personalized Ad Consent", shadowOf(consent).getTitle().toString());
        // While the dialog is unanswered, no personalized consent is recorded.
        assertFalse(coup._Version1Ads.hasPersonalizedAdConsent());
        // Flurry is not set up yet: an event logged now reaches nothing.
        String probe = unique("probe");
        coup._Version1Ads.logAnalyticsEvent(probe);
        // Every event the agent has kept is scanned, so the probe name must appear nowhere, not
        // just last.
        for (FlurryAgent.Event event : FlurryAgent.getEvents()) assertFalse(event.name.equals(probe));
    }
}
