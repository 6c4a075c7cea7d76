/*
 * Exercises the ad layer Version1Ads inside the game activity under Robolectric: the
 * personalized-ad consent dialog, mediation data served from a local HTTP server, showAd's walk
 * over networks and its guards, banners, Flurry analytics, lifecycle forwarding and each network
 * adapter. Each test starts a server that replies with the mediation field, and mediate sets that
 * field and polls until Version1Ads has fetched and cached it. Ads are shown and closed through
 * AdScreen. The clock is moved with ShadowSystemClock because showAd refuses a new ad too soon
 * after one completes, and lastAdClock carries that moment across tests.
 */
package com.dravilix.coup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.chartboost.sdk.Chartboost;
import com.dravilix.version1Ads.Version1Ads;
import com.flurry.android.FlurryAgent;
import com.ironsource.mediationsdk.IronSource;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.AdScreen;

/** J28-J34: consent, mediation, interstitials, banners, analytics, lifecycle and every network. */
public class AdsTest extends CoupTest {
    /**
     * Static so it survives between tests; JUnit creates a new instance for each test method.
     */
    private static long lastAdClock;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread replaces it.
     */
    private volatile String mediation = "{}";
    private int completed;

    @Before
    public void mediationServer() throws Exception {
        // Port 0 lets the system choose a free port; mediate reads the chosen port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/mediation/game.txt", exchange -> {
            // Read on every request, so changing mediation changes the next reply without
            // restarting the server.
            byte[] body = mediation.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The throttle's last completion is process-wide: start past an earlier test's last ad.
        long behind = lastAdClock + 2000 - ShadowSystem.currentTimeMillis();
        // Example: last ad at 10000 ms and clock at 11500 ms gives 500 ms to advance, putting the
        // clock 2000 ms past that ad; zero or less means enough time has already passed.
        if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
        coup._Version1Ads.setListener(() -> completed++);
    }

    @After
    public void stopServer() {
        // Recorded when the test ends so the next test can move its clock past this test's last
        // ad.
        lastAdClock = ShadowSystem.currentTimeMillis();
        server.stop(0);
    }

    private AlertDialog consentDialog() {
        // The dialog appears asynchronously, so the helper waits for it instead of reading it at
        // once.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void acceptConsent() {
        consentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until acceptance has taken effect, not just until the click returns.
        until(() -> coup._Version1Ads.hasPersonalizedAdConsent());
    }

    /** Serves the data and has Version1Ads download and apply it (asking again while another download runs). */
    private void mediate(JSONObject data) {
        mediation = data.toString();
        String base = "http://localhost:" + server.getAddress().getPort() + "/mediation";
        // Success means the cached "mediation" preference equals the served text exactly, so this
        // also confirms that the data was cached.
        until(() -> {
            coup._Version1Ads.setMediationUrl(base, "game");
            return mediation.equals(coup.getSharedPreferences("version1Ads", 0).getString("mediation", null));
        });
        until(() -> true);
    }

    /**
     * Uses the same networks for the global order and the one slot. For example, order {"mopub"}
     * and slot "level" give {"order":["mopub"],"adslots":{"level":["mopub"]},"config":...}.
     */
    private static JSONObject data(String[] order, String slot, JSONObject config) throws Exception {
        return new JSONObject().put("order", new JSONArray(Arrays.asList(order)))
                .put("adslots", new JSONObject().put(slot, new JSONArray(Arrays.asList(order)))).put("config", config);
    }

    private static JSONObject config(String... keyValues) throws Exception {
        JSONObject config = new JSONObject();
        // Arguments alternate key and value; an odd count such as config("a","1","b") throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) config.put(keyValues[i], keyValues[i + 1]);
        return config;
    }

    /** Closes the ad on screen and lets the throttle's second pass. */
    private void closeAd() {
        AdScreen.close();
        until(() -> true);
        // Two seconds clears the gap between ads, the same gap the @Before method keeps from the
        // previous test's last ad.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    /** J28: the consent dialog; Privacy Policy keeps it open; Accept is kept and replays the deferred calls. */
    @Test
    public void consentIsAskedOnceAndReplaysDeferredCalls() {
        AlertDialog dialog = consentDialog();
        assertFalse(coup._Version1Ads.hasPersonalizedAdConsent());
        // Before consent is given, the banner calls leave no banner showing.
        coup._Version1Ads.initializeAdMobBanners("banner-unit");
        coup._Version1Ads.showBannerAd(0, false);
        assertFalse(coup._Version1Ads.isBannerAdShowing());

        // Neutral starts a browser view of the privacy policy and must leave the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent policy = shadowOf(coup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().contains("privacy-policy"));
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> coup._Version1Ads.hasPersonalizedAdConsent());
        assertFalse(dialog.isShowing());
        // Accepting also starts Flurry with the configured key.
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.getApiKey());
        coup._Version1Ads.showBannerAd(1, false);
        assertTrue(coup._Version1Ads.isBannerAdShowing());

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A second activity reads the stored consent: it has consent at once, and the latest
        // dialog is still the first one, so none was shown again.
        Coup next = Robolectric.buildActivity(Coup.class).setup().get();
        until(() -> true);
        assertTrue(next._Version1Ads.hasPersonalizedAdConsent());
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** J29: downloaded mediation data is applied and cached; data that does not parse changes nothing. */
    @Test
    public void mediationDataIsAppliedCachedAndGeoOrdered() throws Exception {
        acceptConsent();
        // SIM country "fr" selects the data's "geo-fr" order in place of the plain one.
        shadowOf(coup.getSystemService(android.telephony.TelephonyManager.class)).setSimCountryIso("fr");
        JSONObject data = data(new String[] { "mopub" }, "level", new JSONObject()
                .put("mopub", config("adUnitId", "m1")).put("admobDisplay", config("addUnitId", "a1")))
                .put("geo-fr", new JSONArray().put("admobDisplay").put("mopub"))
                .put("disabled", new JSONArray().put("inmobi"))
                .put("test", "mopub");
        // The slot list is replaced so "level" holds both networks, while the top-level order
        // keeps only mopub.
        data.getJSONObject("adslots").put("level", new JSONArray().put("mopub").put("admobDisplay"));
        mediate(data);
        // "menu" has no slot entry, so no ad is available for it.
        assertTrue(coup._Version1Ads.isAdAvailable("level"));
        assertFalse(coup._Version1Ads.isAdAvailable("menu"));
        // The geo order puts admob first, and the test key is ignored without live testing.
        assertTrue(coup._Version1Ads.showAd("level"));
        // The shown network is reported as "admob", not by its config key.
        assertEquals("admob", AdScreen.shown());
        closeAd();

        // An unparseable reply leaves the cached data in place, and showing still works.
        mediation = "{not json";
        coup._Version1Ads.setMediationUrl("http://localhost:" + server.getAddress().getPort() + "/mediation", "game");
        until(() -> true);
        assertEquals(data.toString(), coup.getSharedPreferences("version1Ads", 0).getString("mediation", null));
        assertTrue(coup._Version1Ads.showAd("level"));
        closeAd();

        // The cache is applied at the next start, before its own download.
        Coup next = Robolectric.buildActivity(Coup.class).setup().get();
        // The URL cannot be reached, so any ad that becomes available has to come from the cache.
        next._Version1Ads.setMediationUrl("http://localhost:1/none", "game");
        until(() -> next._Version1Ads.isAdAvailable("level"));

        // With live testing on, the data's "test" key makes mopub serve any slot, even one missing
        // from adslots; setTestAdvertiser(null) at the end clears it.
        Version1Ads.enableLiveTesting();
        mediate(data);
        assertTrue(coup._Version1Ads.showAd("anything"));
        assertEquals("mopub", AdScreen.shown());
        closeAd();
        coup._Version1Ads.setTestAdvertiser(null);
    }

    /** J30: showAd walks the order until a network shows, and each guard holds. */
    @Test
    public void showAdFollowsTheOrderAndItsGuards() throws Exception {
        acceptConsent();
        // mopub with no keys and facebookAds with an empty placementId do not show, so the walk
        // reaches admobDisplay.
        mediate(data(new String[] { "mopub", "facebookAds", "admobDisplay" }, "level", new JSONObject()
                .put("mopub", new JSONObject()).put("facebookAds", config("placementId", "")).put("admobDisplay", config("addUnitId", "a1"))));
        assertTrue(coup._Version1Ads.showAd("level"));
        assertEquals("admob", AdScreen.shown());
        assertTrue(coup._Version1Ads.isAdRunning());
        // A second show while an ad is running is refused.
        assertFalse(coup._Version1Ads.showAd("level"));
        AdScreen.close();
        until(() -> true);
        assertEquals(1, completed);
        assertFalse(coup._Version1Ads.isAdRunning());
        // Refused right after the close because of the two-second gap; advancing the clock lifts
        // it.
        assertFalse(coup._Version1Ads.showAd("level"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        assertTrue(coup._Version1Ads.showAd("level"));
        closeAd();

        // After a click-out, shows stay refused until the activity pauses and resumes.
        coup._Version1Ads.adClickedOut();
        assertFalse(coup._Version1Ads.showAd("level"));
        controller.pause().resume();
        assertTrue(coup._Version1Ads.showAd("level"));
        closeAd();
        assertFalse(coup._Version1Ads.showAd("menu"));

        // A test advertiser replaces the order: set to facebookAds, which cannot show, the call
        // fails without trying the others.
        coup._Version1Ads.setTestAdvertiser("facebookAds");
        assertFalse(coup._Version1Ads.showAd("level"));
        // An empty name clears the test advertiser.
        coup._Version1Ads.setTestAdvertiser("");
        coup._Version1Ads.setAdsPermanentlyDisabled(true);
        assertFalse(coup._Version1Ads.showAd("level"));
        // The disabled flag persists: a new activity reads it as set.
        assertTrue(Robolectric.buildActivity(Coup.class).setup().get()._Version1Ads.getAdsPermanentlyDisabled());
    }

    /** J31: the banner shows at each position, reports its bounds and hides. */
    @Test
    public void bannersShowAtEachPositionAndHide() {
        acceptConsent();
        coup._Version1Ads.initializeAdMobBanners("banner-unit");
        until(() -> true);
        // Positions 0 and 1 give a 320x50 size in the last two bounds entries, while 2 and 3 give
        // 50x320; even positions pass true as the second argument.
        for (int position = 0; position < 4; position++) {
            coup._Version1Ads.showBannerAd(position, position % 2 == 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(coup._Version1Ads.isBannerAdShowing());
            int[] bounds = coup._Version1Ads.getBannerAdBounds(2);
            int[] expected = position < 2 ? new int[] { 320, 50 } : new int[] { 50, 320 };
            assertArrayEquals(expected, Arrays.copyOfRange(bounds, 2, 4));
        }
        int[] bottom = coup._Version1Ads.getBannerAdBounds(0);
        // At position 0 the first bounds entry is 0; at position 1 the second entry is positive.
        assertEquals(0, bottom[0]);
        coup._Version1Ads.showBannerAd(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(coup._Version1Ads.getBannerAdBounds(0)[1] > 0);
        assertArrayEquals(new int[] { 320, 50 }, Arrays.copyOfRange(coup._Version1Ads.getBannerAdBounds(1), 2, 4));

        // Hiding leaves the banner view in the content as its second child; only the showing state
        // changes.
        coup._Version1Ads.hideBannerAd(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(coup._Version1Ads.isBannerAdShowing());
        View banner = ((android.view.ViewGroup) coup.findViewById(android.R.id.content)).getChildAt(1);
        assertNotNull(banner);
    }

    /** J32: nothing is logged before Flurry is set up; then shows and both event forms reach it. */
    @Test
    public void analyticsReachFlurryOnlyOnceInitialized() throws Exception {
        // A unique name that can be searched for among all Flurry events; it must be absent
        // because Flurry was not set up when it was logged.
        String before = unique("before");
        coup._Version1Ads.logAnalyticsEvent(before);
        acceptConsent();
        mediate(data(new String[] { "admobDisplay" }, "level", new JSONObject().put("admobDisplay", config("addUnitId", "a1"))));
        // Only events from here on are checked, since earlier tests leave events in the same list.
        int start = FlurryAgent.getEvents().size();
        assertTrue(coup._Version1Ads.showAd("level"));
        closeAd();
        coup._Version1Ads.logAnalyticsEvent("won", new String[] { "round", "cards" }, new String[] { "3", "2" });
        coup._Version1Ads.logAnalyticsEvent("lost", new String[] { "round" }, new String[0]);
        List<String> names = new ArrayList<>();
        List<FlurryAgent.Event> events = FlurryAgent.getEvents();
        for (FlurryAgent.Event event : events.subList(start, events.size())) names.add(event.name);
        // One show logs five events in this order: the slot, the generic show, try and success for
        // the network, then overall success.
        assertEquals(Arrays.asList("v1_show_ad_slot_level", "v1_show_ad", "v1_try_show_ad_admobDisplay",
                "v1_show_ad_success_admobDisplay", "v1_show_ad_success", "won", "lost"), names);
        // Names and values pair by index; "lost" has one name and no value, so its event has no
        // parameters.
        assertEquals(Map.of("round", "3", "cards", "2"), events.get(events.size() - 2).parameters);
        assertTrue(events.get(events.size() - 1).parameters.isEmpty());
        for (FlurryAgent.Event event : events) assertFalse(event.name.equals(before));
    }

    /** J33: the activity's lifecycle reaches the networks; banner and click-out state survive a recreate. */
    @Test
    public void lifecycleReachesNetworksAndStateSurvivesRecreate() throws Exception {
        // A new process: ironSource is not set up yet, so this game's network manages its lifecycle.
        java.lang.reflect.Field shared = com.dravilix.version1Ads.advertisers.AdvertiserIronsource.class.getDeclaredField("_SharedInstanceInitialized");
        shared.setAccessible(true);
        shared.set(null, false);
        acceptConsent();
        mediate(data(new String[] { "chartboost", "ironsource", "mobfox" }, "level", new JSONObject()
                .put("chartboost", config("appId", "c", "signature", "s")).put("ironsource", config("appKey", "i"))
                .put("mobfox", config("inventoryHash", "h"))));
        // Cleared after mediation so that only the lifecycle calls below are recorded.
        Chartboost.lifecycle.clear();
        IronSource.lifecycle.clear();
        com.mobfox.sdk.interstitialads.InterstitialAd.lifecycle.clear();
        controller.pause().stop().start().resume();
        // Request code 7 with empty arrays; of the three networks, only mobfox records permission
        // results.
        coup.onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals(Arrays.asList("pause", "stop", "start", "resume"), Chartboost.lifecycle);
        // ironSource hears only pause and resume, while Chartboost also hears stop and start.
        assertEquals(Arrays.asList("pause", "resume"), IronSource.lifecycle);
        assertEquals(Arrays.asList("pause", "resume", "permissions 7"), com.mobfox.sdk.interstitialads.InterstitialAd.lifecycle);

        coup._Version1Ads.initializeAdMobBanners("banner-unit");
        until(() -> true);
        coup._Version1Ads.showBannerAd(2, false);
        coup._Version1Ads.adClickedOut();
        Bundle state = new Bundle();
        // State is saved before destroy, so the recreated activity gets back the banner position
        // and the click-out flag.
        controller.pause().stop().saveInstanceState(state).destroy();
        assertEquals("destroy", Chartboost.lifecycle.get(Chartboost.lifecycle.size() - 1));
        Coup recreated = Robolectric.buildActivity(Coup.class).create(state).get();
        assertTrue(recreated._Version1Ads.isBannerAdShowing());
        Bundle again = new Bundle();
        recreated._Version1Ads.onSaveInstanceState(again);
        // The values are kept in a nested "version1Ads" bundle.
        assertTrue(again.getBundle("version1Ads").getBoolean("clickedOut"));
        assertEquals(2, again.getBundle("version1Ads").getInt("bannerLocation"));
        // Back reaches Chartboost first, through Version1Ads.onBackPressed.
        recreated.onBackPressed();
        assertEquals("back", Chartboost.lifecycle.get(Chartboost.lifecycle.size() - 1));
    }

    /** J34: every registered network is created from its config and shows through showAd. */
    @Test
    public void everyRegisteredNetworkShows() throws Exception {
        acceptConsent();
        // Each row is a network name followed by the key and value pairs of its config.
        String[][] networks = {
            { "admobDisplay", "addUnitId", "a1" }, { "admobVideo", "addUnitId", "a2" }, { "admobDisplayNoFloor", "addUnitId", "a3" },
            { "admobVideoNoFloor", "addUnitId", "a4" }, { "applovin", "enabled", "true" }, { "chartboost", "appId", "c", "signature", "s" },
            { "tremor", "appId", "t" }, { "unityads", "gameId", "u" }, { "facebookAds", "placementId", "f" }, { "mopub", "adUnitId", "m" },
            { "leadbolt", "apiKey", "l" }, { "mobvistaDisplay", "apiKey", "k", "appId", "a", "adUnitId", "d" },
            { "mobvistaVideo", "apiKey", "k", "appId", "a", "adUnitId", "v" }, { "inmobi", "accountId", "i", "placementId", "1" },
            { "inmobiVideo", "accountId", "i", "placementId", "2" }, { "ironsource", "appKey", "s" }, { "mobfox", "inventoryHash", "h" },
            { "smaatoDisplay", "publisherId", "1", "adspaceId", "2" }, { "smaatoVideo", "publisherId", "1", "adspaceId", "3" },
            { "amazon", "appKey", "z" } };
        JSONObject data = new JSONObject().put("order", new JSONArray()).put("adslots", new JSONObject()).put("config", new JSONObject());
        for (String[] network : networks) {
            data.getJSONArray("order").put(network[0]);
            data.getJSONObject("adslots").put("slot_" + network[0], new JSONArray().put(network[0]));
            data.getJSONObject("config").put(network[0], config(Arrays.copyOfRange(network, 1, network.length)));
        }
        // ghost names no network, inmobi2 is in the order with no slot or config, and mopub2 has
        // only a config; none of them stops the listed networks from being created.
        data.getJSONArray("order").put("ghost");
        data.getJSONObject("adslots").put("slot_ghost", new JSONArray().put("ghost"));
        data.getJSONObject("config").put("ghost", new JSONObject());
        data.getJSONArray("order").put("inmobi2");
        data.getJSONObject("config").put("mopub2", new JSONObject());
        mediate(data);
        for (String[] network : networks) {
            assertTrue(network[0], coup._Version1Ads.isAdAvailable("slot_" + network[0]));
            // One show per network, each closed and past the throttle before the next.
            assertTrue(network[0], coup._Version1Ads.showAd("slot_" + network[0]));
            assertNotNull(network[0], AdScreen.shown());
            closeAd();
        }
        // amazon, shown last, has another ad loaded after closing, and a different slot can still
        // show afterwards.
        assertTrue("amazon reloads once closed", coup._Version1Ads.isAdAvailable("slot_amazon"));
        assertTrue("after amazon", coup._Version1Ads.showAd("slot_admobDisplay"));
        assertFalse(coup._Version1Ads.showAd("slot_ghost"));
    }

    /** J34: a network offers an ad only when one is loaded: not Amazon with a refused key, not Mobvista after a replaced load. */
    @Test
    public void networksWithoutALoadedAdOfferNone() throws Exception {
        acceptConsent();
        // A blank appKey leaves amazon with no ad to offer.
        mediate(new JSONObject().put("order", new JSONArray().put("amazon").put("mobvistaDisplay"))
                .put("adslots", new JSONObject().put("amazon", new JSONArray().put("amazon")).put("level", new JSONArray().put("mobvistaDisplay")))
                .put("config", new JSONObject().put("amazon", config("appKey", " ")).put("mobvistaDisplay", config("apiKey", "k", "appId", "a", "adUnitId", "d"))));
        assertFalse(coup._Version1Ads.isAdAvailable("amazon"));

        // mobvistaDisplay has an ad at first.
        assertTrue(coup._Version1Ads.showAd("level"));
        // Closing starts a load; a show before it finishes starts another, and the first finishes.
        AdScreen.close();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Fails because the load started by the close is still pending, and it starts a second
        // load.
        assertFalse(coup._Version1Ads.showAd("level"));
        // Running one main-looper task finishes the first load, yet no ad is available, because a
        // load that was replaced does not count.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(coup._Version1Ads.isAdAvailable("level"));
        // Only the later load makes an ad available.
        until(() -> coup._Version1Ads.isAdAvailable("level"));
    }
}
