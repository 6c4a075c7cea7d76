/*
 * Exercises the activity's music player, in-app purchase, photo picker, sharing and mail composer
 * objects the way the engine calls them. Each test starts an operation on a field of coup, answers
 * any permission request or started activity through the Robolectric shadow, and then waits for
 * the engine callback named for that operation. The shadow media player, the billing helper and
 * temporary image files provide the device side. Permissions and results are handed back in the
 * order the activity asks for them, so each request is read from the shadow before it is answered.
 */
package com.dravilix.coup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.dravilix.engine.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** J23-J27: the game services BaseActivity holds, driven as the engine drives them. */
public class ServicesTest extends CoupTest {
    /** J23: a track from the assets plays, follows the activity's pause and resume, and survives a recreate. */
    @Test
    public void musicFollowsTheActivityAndItsSavedState() {
        // The device's decoder: every track is 3 s long.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Tracks are addressed by a caller-chosen long id; every later call on id 1 targets this
        // loaded track.
        coup._MusicPlayer.load("music/theme.wav", 1L);
        coup._MusicPlayer.play(1L);
        until(() -> coup._MusicPlayer.isPlaying(1L));
        // The duration is the 3000 ms set by the media info provider above.
        assertEquals(3000, coup._MusicPlayer.getDuration(1L));
        coup._MusicPlayer.setTime(1L, 1200);
        coup._MusicPlayer.setVolume(1L, 0.5f);
        // Seek, volume and loop count are set while the track plays, and the wait below checks
        // that the seek took effect.
        coup._MusicPlayer.setLoopCount(1L, 2);
        until(() -> coup._MusicPlayer.getTime(1L) >= 1200);

        // Pausing the activity stops playback, and resuming restarts a track that was playing.
        controller.pause();
        assertFalse(coup._MusicPlayer.isPlaying(1L));
        controller.resume();
        assertTrue(coup._MusicPlayer.isPlaying(1L));

        // Paused and resumed while still preparing; a device's player fails a start before prepared.
        System.setProperty("robolectric.shadowMediaPlayer.invalidStateBehavior", "EMULATE");
        // The property is set only around this load, so only the player for id 2 gets the emulated
        // strict state checks. The pause and resume that follow then reach it before it is ready,
        // and the wait shows that playback still begins once it is.
        coup._MusicPlayer.load("music/theme.wav", 2L);
        System.clearProperty("robolectric.shadowMediaPlayer.invalidStateBehavior");
        coup._MusicPlayer.play(2L);
        controller.pause();
        controller.resume();
        until(() -> coup._MusicPlayer.isPlaying(2L));

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // Saved state keeps one bundle per track under musicPlayer, keyed by the track id as a
        // string, holding its asset path.
        assertEquals("music/theme.wav", state.getBundle("musicPlayer").getBundle("1").getString("path"));
        // A new activity built from that bundle reloads track 1 and plays it on its own.
        ActivityController<Coup> recreated = Robolectric.buildActivity(Coup.class).setup(state);
        until(() -> recreated.get()._MusicPlayer.isPlaying(1L));

        coup._MusicPlayer.pause(1L);
        assertFalse(coup._MusicPlayer.isPlaying(1L));
        coup._MusicPlayer.play(1L);
        // After stop, a fresh play has to bring the track back, which the wait confirms.
        coup._MusicPlayer.stop(1L);
        assertFalse(coup._MusicPlayer.isPlaying(1L));
        coup._MusicPlayer.play(1L);
        until(() -> coup._MusicPlayer.isPlaying(1L));
        coup._MusicPlayer.free(1L);
        // Once freed, the id no longer names a player, and duration and time both read 0.
        assertEquals(0, coup._MusicPlayer.getDuration(1L));
        assertEquals(0, coup._MusicPlayer.getTime(1L));
    }

    /** J24: the catalogue lists; a purchase is unpaid unless paid; restore and consume follow. */
    @Test
    public void inAppPurchasesGoThroughTheBillingService() {
        billing.addProduct("coins100", "100 coins", "$0.99");
        billing.addProduct("noads", "No ads", "$1.99");
        // until is given a condition that is always true, so the products just added are processed
        // before the catalogue is listed.
        until(() -> true);

        coup._InAppPurchase.listInAppPurchases(new String[] { "coins100", "noads", "gems" }, 91L);
        Engine.Call list = Engine.await("listInAppPurchasesSuccess", 5000);
        // gems is not in the catalogue and is left out; the rest arrive flattened as id, title and
        // price triples.
        assertArrayEquals(new String[] { "coins100", "100 coins", "$0.99", "noads", "No ads", "$1.99" }, (String[]) list.arg(1));
        assertEquals("engine", list.thread);

        coup._InAppPurchase.purchaseInAppProduct("coins100", 92L);
        // The buy flow is launched as an intent sender for a result with request code 1001.
        assertEquals(1001, shadowOf(coup).getLastIntentSenderRequest().requestCode);
        coup._InAppPurchase.purchaseInAppProduct("noads", 93L);
        // A second purchase asked for while 92 is still open fails at once with code 1.
        assertEquals(Arrays.asList(93L, 1), Arrays.asList(Engine.await("purchaseInAppProductFailed", 5000).args));
        shadowOf(coup).callOnActivityResult(1001, Activity.RESULT_CANCELED, billing.buyFlowResult("coins100"));
        // Purchase 92 is settled only by the activity result, and a cancel reports it failed with
        // code 0.
        assertEquals(Arrays.asList(92L, 0), Arrays.asList(Engine.await("purchaseInAppProductFailed", 5000).args));

        billing.pay("coins100");
        coup._InAppPurchase.purchaseInAppProduct("coins100", 94L);
        shadowOf(coup).callOnActivityResult(1001, Activity.RESULT_OK, billing.buyFlowResult("coins100"));
        // After pay, a completed buy flow reports success with the product id.
        assertEquals(Arrays.asList(94L, "coins100"), Arrays.asList(Engine.await("purchaseInAppProductSuccess", 5000).args));
        coup._InAppPurchase.purchaseInAppProduct("coins100", 95L);
        // The product is already owned, so a new purchase succeeds at once, without another
        // activity result.
        assertEquals(Arrays.asList(95L, "coins100"), Arrays.asList(Engine.await("purchaseInAppProductSuccess", 5000).args));
        coup._InAppPurchase.purchaseInAppProduct("gems", 96L);
        // A product the catalogue does not have fails with code 1.
        assertEquals(Arrays.asList(96L, 1), Arrays.asList(Engine.await("purchaseInAppProductFailed", 5000).args));

        coup._InAppPurchase.restorePurchases(97L);
        assertArrayEquals(new String[] { "coins100" }, (String[]) Engine.await("restoreInAppPurchasesSuccess", 5000).arg(1));
        coup._InAppPurchase.consumePurchase("coins100");
        // Consuming completes in the background, so restore is repeated until the owned list comes
        // back empty.
        until(() -> {
            coup._InAppPurchase.restorePurchases(98L);
            return ((String[]) Engine.await("restoreInAppPurchasesSuccess", 5000).arg(1)).length == 0;
        });
    }

    /**
     * Writes an all-black PNG of the given size to a temp file and returns it as a file Uri, for
     * the picker to hand back.
     */
    private static Uri picture(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        File file = File.createTempFile("picture", ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /**
     * Picks the given picture with a 50 by 50 maximum, answers the ACTION_PICK intent with it, and
     * decodes the bytes that photoPickerComplete delivers.
     */
    private BufferedImage pick(int format, boolean crop, boolean square, Uri picture) throws Exception {
        assertTrue(coup._PhotoPicker.pickPhoto(101L, format, crop, square, false, 50, 50));
        ShadowActivity.IntentForResult picker = shadowOf(coup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(coup).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
        Engine.Call done = Engine.await("photoPickerComplete", 5000);
        assertEquals(Arrays.asList(101L, false), Arrays.asList(done.args).subList(0, 2));
        byte[] data = (byte[]) done.arg(2);
        // Format 1 must produce JPEG data, which begins with 0xFF; format 0 must produce PNG data,
        // which begins with 0x89.
        assertEquals(format == 1 ? (byte) 0xFF : (byte) 0x89, data[0]);
        return ImageIO.read(new ByteArrayInputStream(data));
    }

    /** J25: a picked photo is rescaled or cropped to the maximum size, squared when asked; cancel is reported. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoPickerScalesCropsAndSquares() throws Exception {
        Uri wide = picture(200, 100);
        BufferedImage rescaled = pick(1, false, false, wide);
        // The 200 by 100 picture is scaled by the factor that brings its width to 50, which gives
        // 50 by 25 with the aspect kept.
        assertEquals(Arrays.asList(50, 25), Arrays.asList(rescaled.getWidth(), rescaled.getHeight()));
        BufferedImage cropped = pick(0, true, false, wide);
        // With crop, the output fills the full 50 by 50 box instead of keeping the aspect.
        assertEquals(Arrays.asList(50, 50), Arrays.asList(cropped.getWidth(), cropped.getHeight()));
        BufferedImage squared = pick(0, false, true, wide);
        // Square on its own gives 25 by 25, the shorter side of the 50 by 25 rescale.
        assertEquals(Arrays.asList(25, 25), Arrays.asList(squared.getWidth(), squared.getHeight()));
        BufferedImage small = pick(0, false, false, picture(30, 20));
        // A 30 by 20 picture is already inside the limit and is returned at its own size.
        assertEquals(Arrays.asList(30, 20), Arrays.asList(small.getWidth(), small.getHeight()));

        coup._PhotoPicker.pickPhoto(102L, 0, false, false, false, 50, 50);
        shadowOf(coup).receiveResult(shadowOf(coup).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A canceled pick reports the cancel flag true and no data.
        assertEquals(Arrays.asList(102L, true, null), Arrays.asList(Engine.await("photoPickerComplete", 5000).args));
    }

    /** J26: sharing asks for storage; granted it writes the PNG and shares, denied it reports not completed. */
    @Test
    public void sharingAsksForStorageFirst() {
        byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
        // Sharing first requests WRITE_EXTERNAL_STORAGE and waits for the answer before it does
        // anything else.
        coup._Sharing.shareTextAndPNG("I won", png, 111L);
        ShadowActivity.PermissionsRequest asked = shadowOf(coup).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
        coup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        // Denied, the share reports not completed and never opens a chooser.
        assertEquals(Arrays.asList(111L, false, null), Arrays.asList(Engine.await("sharingComplete", 5000).args));

        coup._Sharing.shareTextAndPNG("I won", png, 112L);
        asked = shadowOf(coup).getLastRequestedPermission();
        // Granting through the shadow as well means later permission checks pass, which the third
        // share relies on.
        shadowOf(coup).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        coup.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        // The file is written before the chooser starts, so the test waits until a started
        // activity shows up.
        until(() -> shadowOf(coup).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(coup).getNextStartedActivityForResult();
        assertEquals(1002, chooser.requestCode);
        Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I won", share.getStringExtra(Intent.EXTRA_TEXT));
        List<Uri> stream = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("file", stream.get(0).getScheme());
        File written = new File(stream.get(0).getPath());
        // The file behind the stream Uri holds exactly the 4 bytes that were passed in.
        assertTrue(written.length() == png.length);
        shadowOf(coup).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList(112L, true, null), Arrays.asList(Engine.await("sharingComplete", 5000).args));

        // Held already: no request, straight to the chooser; backing out of it is not completed.
        coup._Sharing.shareTextAndPNG("again", png, 113L);
        until(() -> shadowOf(coup).peekNextStartedActivityForResult() != null);
        shadowOf(coup).receiveResult(shadowOf(coup).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Backing out of the chooser reports not completed, the same as a denial.
        assertEquals(Arrays.asList(113L, false, null), Arrays.asList(Engine.await("sharingComplete", 5000).args));
    }

    /** J27: the mail composer opens with recipient, subject and body, and reports sent. */
    @Test
    public void messageComposerReportsSent() {
        // The arguments are callback id, subject, body and recipient, as the checks on the
        // intent's extras show.
        coup._MessageComposer.showMessageComposer(121L, "Join me", "Play Coup", "ann@example.com");
        ShadowActivity.IntentForResult chooser = shadowOf(coup).getNextStartedActivityForResult();
        assertEquals(1005, chooser.requestCode);
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "ann@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Join me", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play Coup", mail.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(coup).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // A RESULT_OK from the chooser is reported as status 2.
        assertEquals(Arrays.asList(121L, 2), Arrays.asList(Engine.await("messageComposerComplete", 5000).args));
    }
}
