package com.dravilix.coup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.dravilix.engine.Device;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** J0: the launcher activity comes up with its helpers, resources and deferred ad set-up. */
    @Test
    public void launchingCoupCreatesHelpersAndDefersAdsUntilConsent() throws Exception {
        Device.installBilling();
        Coup coup = Robolectric.buildActivity(Coup.class).setup().get();

        assertNotNull(coup._View);
        assertNotNull(coup._Contacts);
        assertNotNull(coup._GooglePlay);
        assertNotNull(coup._MusicPlayer);
        assertNotNull(coup._InAppPurchase);
        assertNotNull(coup._PhotoPicker);
        assertNotNull(coup._Sharing);
        assertNotNull(coup._MessageComposer);
        assertTrue(coup.isForeground());
        assertEquals(R.raw.tutorial_subs, coup.getResourceId("tutorial-subs"));
        assertEquals(R.mipmap.skip, coup.getResourceId("skip"));

        AlertDialog consent = Ads.awaitConsentDialog();
        assertEquals("Personalized Ad Consent", shadowOf(consent).getTitle().toString());
        assertFalse(coup._Version1Ads.hasPersonalizedAdConsent());
        assertEquals(null, FlurryAgent.getApiKey());
    }
}
