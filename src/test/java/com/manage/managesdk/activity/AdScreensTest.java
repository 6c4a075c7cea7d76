/*
 * Drives the ad SDK's interstitial screen and in-app browser under Robolectric, with a local HTTP
 * server counting hits on its win and click paths. Each test builds an
 * InterstitialAdActivityEntity whose tracking URLs point at that server and starts the activity
 * with the entity as an intent extra. It then reaches views by their position in the layout and
 * checks the loaded HTML, the tracking counts, the MessageCenter messages and the intents started.
 * A new server is created before each test and stopped after it, and Parse is destroyed so the
 * next test's application can set it up again.
 */
package com.manage.managesdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dravilix.coup.CoupTest.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.managesdk.view.BackButton;
import com.manage.managesdk.view.ChooserButton;
import com.manage.managesdk.view.CloseButton;
import com.manage.managesdk.view.NextButton;
import com.manage.managesdk.view.RefreshButton;
import com.manage.managesdk.view.StopButton;
import com.parse.ParseReset;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/** J35-J36: the interstitial ad screen and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {
    private static final String HTML = "<html><body><a href=\"managesdk://loadURL?url=https%3A%2F%2Fads.example%2Fo\">Offer</a></body></html>";
    private HttpServer server;
    /**
     * Atomic because the server's handlers run on its own thread while the test thread reads the
     * counts.
     */
    private final AtomicInteger wins = new AtomicInteger();
    private final AtomicInteger clicks = new AtomicInteger();

    @Before
    public void trackingServer() throws Exception {
        // Port 0 lets the system choose a free port, which entity() reads back; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Each handler only counts the hit and answers 204 with length -1, which sends no body.
        server.createContext("/win", exchange -> { wins.incrementAndGet(); exchange.sendResponseHeaders(204, -1); exchange.close(); });
        server.createContext("/click", exchange -> { clicks.incrementAndGet(); exchange.sendResponseHeaders(204, -1); exchange.close(); });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
        ParseReset.afterTest();
    }

    private InterstitialAdActivityEntity entity(String html, String appStoreUrl, String externalArguments, String controller) {
        String base = "http://localhost:" + server.getAddress().getPort();
        return new InterstitialAdActivityEntity(html, 320, 480, Configuration.ORIENTATION_PORTRAIT, base + "/win", base + "/click",
                appStoreUrl, externalArguments, controller);
    }

    /**
     * setup() runs create, start, post-create, resume and visible, so the returned activity is
     * fully on screen.
     */
    private static ActivityController<InterstitialAdActivity> show(InterstitialAdActivityEntity entity) {
        Intent intent = new Intent().putExtra(InterstitialAdActivity.APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY, entity);
        return Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
    }

    /**
     * The activity's root FrameLayout holds the WebView at child 1 and the CloseButton at child 2,
     * so changing the activity's view order breaks these lookups.
     */
    private static WebView webView(InterstitialAdActivity activity) {
        FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) frame.getChildAt(1);
    }

    /** J35: the ad's HTML under its close button, the win URL tracked once, close and disappear reported. */
    @Test
    public void interstitialShowsTheAdAndReportsClose() throws Exception {
        // A random controller id gives this test its own MessageCenter instance, so messages from
        // other tests cannot mix in.
        String controller = UUID.randomUUID().toString();
        ActivityController<InterstitialAdActivity> screen = show(entity(HTML, "", "", controller));
        InterstitialAdActivity activity = screen.get();
        FrameLayout frame = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(frame.getChildAt(2) instanceof CloseButton);
        ShadowWebView.LoadData loaded = shadowOf(webView(activity)).getLastLoadData();
        // The HTML reaches the WebView as Base64 through loadData, so it is decoded back (flag 0
        // is Base64.DEFAULT) before it is compared.
        assertEquals(HTML, new String(Base64.decode(loaded.data, 0), "UTF-8"));
        // The win request arrives asynchronously, so the test waits until the server has counted
        // it.
        until(() -> wins.get() == 1);

        // Recreating the screen from saved state must not track the win a second time.
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        Robolectric.buildActivity(InterstitialAdActivity.class, activity.getIntent()).setup(state);
        // The pause gives any second win request time to arrive before the count is checked as
        // still 1.
        Thread.sleep(200);
        assertEquals(1, wins.get());

        // Close must finish the activity; destroying it then adds will_disappear after
        // close_btn_clicked, in that order.
        frame.getChildAt(2).performClick();
        assertTrue(activity.isFinishing());
        screen.destroy();
        assertEquals(Arrays.asList("close_btn_clicked", "will_disappear"), MessageCenter.getInstance(controller).getReceived());
    }

    /** J35: a landscape ad turns the screen to landscape, and closing it turns it back. */
    @Test
    public void landscapeInterstitialTurnsTheScreen() {
        // A 480 by 320 landscape entity should lock the screen to landscape, and finish() should
        // set portrait again.
        String base = "http://localhost:" + server.getAddress().getPort();
        InterstitialAdActivity activity = show(new InterstitialAdActivityEntity(HTML, 480, 320, Configuration.ORIENTATION_LANDSCAPE,
                base + "/win", base + "/click", "", "", "c")).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.finish();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /** J35: empty HTML, or a url extra, finishes at once. */
    @Test
    public void interstitialWithoutAnAdFinishes() {
        // Empty HTML makes the screen finish during setup, and so does a url extra even when the
        // HTML is valid.
        assertTrue(show(entity("", "", "", "c")).get().isFinishing());
        Intent intent = new Intent().putExtra(InterstitialAdActivity.APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY, entity(HTML, "", "", "c"))
                .putExtra("url", "https://ads.example/direct");
        assertTrue(Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get().isFinishing());
    }

    /** Clicks the ad's link and returns the activity the screen started. */
    private Intent click(InterstitialAdActivityEntity entity) {
        InterstitialAdActivity activity = show(entity).get();
        WebView view = webView(activity);
        // The ad link is handed to the WebView's client as a navigation, as a tap would cause; the
        // screen must finish and send its controller ad_clicked exactly once.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "managesdk://loadURL?url=https%3A%2F%2Fads.example%2Fo");
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("ad_clicked"), MessageCenter.getInstance(entity.getControllerId()).getReceived());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** J35: a click opens the app store, the external browser or the in-app browser. */
    @Test
    public void interstitialClicksRouteByTheEntity() throws Exception {
        Intent store = click(entity(HTML, "managesdk://loadAppStoreURL?url=market%3A%2F%2Fdetails%3Fid%3Dgame", "", UUID.randomUUID().toString()));
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "market://details?id=game"), Arrays.asList(store.getAction(), store.getDataString()));
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Only this case checks that the click tracker is hit.
        until(() -> clicks.get() == 1);

        // externalBrowser true in the external-arguments JSON opens the decoded target with
        // ACTION_VIEW.
        Intent external = click(entity(HTML, "", "{\"externalBrowser\": true}", UUID.randomUUID().toString()));
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://ads.example/o"), Arrays.asList(external.getAction(), external.getDataString()));

        // With externalBrowser false the decoded target goes to the in-app browser.
        Intent inApp = click(entity(HTML, "", "{\"externalBrowser\": false}", UUID.randomUUID().toString()));
        assertEquals(ManageBrowserActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://ads.example/o", inApp.getStringExtra(ManageBrowserActivity.MNG_BROWSER_URL));

        // JSON that cannot be parsed still reaches the in-app browser with the decoded target.
        Intent broken = click(entity(HTML, "", "not json", UUID.randomUUID().toString()));
        assertEquals("https://ads.example/o", broken.getStringExtra(ManageBrowserActivity.MNG_BROWSER_URL));

        // With no external arguments at all, the in-app browser gets the raw managesdk URL, not
        // decoded.
        Intent raw = click(entity(HTML, "", "", UUID.randomUUID().toString()));
        assertEquals("managesdk://loadURL?url=https%3A%2F%2Fads.example%2Fo", raw.getStringExtra(ManageBrowserActivity.MNG_BROWSER_URL));
    }

    /** J36: the browser loads its URL, its buttons follow the history, and market links become web addresses. */
    @Test
    public void browserNavigates() {
        Intent intent = new Intent().putExtra(ManageBrowserActivity.MNG_BROWSER_URL, "https://ads.example/offer");
        ManageBrowserActivity browser = Robolectric.buildActivity(ManageBrowserActivity.class, intent).setup().get();
        // The browser's root holds a top group (address TextView at 0, WebView at 2) and a button
        // row: back, next, stop, refresh and chooser at 0 to 4.
        ViewGroup main = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup top = (ViewGroup) main.getChildAt(0);
        ViewGroup buttons = (ViewGroup) main.getChildAt(1);
        TextView address = (TextView) top.getChildAt(0);
        WebView view = (WebView) top.getChildAt(2);
        assertEquals("https://ads.example/offer", address.getText().toString());
        assertEquals("https://ads.example/offer", shadowOf(view).getLastLoadedUrl());
        BackButton back = (BackButton) buttons.getChildAt(0);
        NextButton next = (NextButton) buttons.getChildAt(1);
        // A fresh page has no history, so both arrows start disabled.
        assertFalse(back.isEnabled());
        assertFalse(next.isEnabled());

        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=game");
        assertEquals("https://play.google.com/store/apps/details?id=game", shadowOf(view).getLastLoadedUrl());
        // The shadow WebView keeps no real history, so canGoBack is set by hand before a
        // page-finished event makes the browser refresh its buttons.
        shadowOf(view).setCanGoBack(true);
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://play.google.com/store/apps/details?id=game");
        assertTrue(back.isEnabled());
        // Once a page has finished loading there is nothing to stop.
        assertFalse(((StopButton) buttons.getChildAt(2)).isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://ads.example/offer");
        // After a page finishes, the arrows mirror whatever the WebView reports about its history.
        assertEquals(view.canGoForward(), next.isEnabled());
        assertEquals(view.canGoBack(), back.isEnabled());

        ((RefreshButton) buttons.getChildAt(3)).performClick();
        // A page start, such as a refresh causes, enables stop and shows the page's URL in the
        // address bar.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://ads.example/offer", null);
        assertTrue(((StopButton) buttons.getChildAt(2)).isEnabled());
        assertEquals("https://ads.example/offer", address.getText().toString());

        ((ChooserButton) buttons.getChildAt(4)).performClick();
        // The chooser hands the current page to another app with ACTION_VIEW.
        Intent outside = shadowOf(browser).getNextStartedActivity();
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "https://ads.example/offer"), Arrays.asList(outside.getAction(), outside.getDataString()));
    }
}
