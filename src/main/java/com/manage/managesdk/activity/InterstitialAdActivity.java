/*
 * Shows an interstitial ad as a full-screen popup whose HTML, size, orientation and tracking URLs
 * come from a serialized entity in the launching intent. onCreate reads the entity. setupAdUrl
 * then builds a frame holding a dimmer view, an ad WebView and a close button, fires the win URL
 * on a first launch and installs the WebViewClient. That client sends any tapped link to the
 * app-store URL, to an external app or to ManageBrowserActivity. Each of these routes and each
 * close path finishes the popup, and events are reported to the MessageCenter keyed by the
 * entity's controller id.
 */
package com.manage.managesdk.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.manage.managesdk.json.ExternalArgsObject;
import com.manage.managesdk.json.JsonResponseFactory;
import com.manage.managesdk.json.ParseException;
import com.manage.managesdk.message.InterstitialAdMessage;
import com.manage.managesdk.messaging.MessageCenter;
import com.manage.managesdk.model.InterstitialAdActivityEntity;
import com.manage.managesdk.net.WinURLPageTask;
import com.manage.managesdk.settings.SettingsManagerFactory;
import com.manage.managesdk.utils.Base64;
import com.manage.managesdk.utils.GooglePlayServicesChecker;
import com.manage.managesdk.view.AdWebView;
import com.manage.managesdk.view.CloseButton;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The Activity to show interstitial ad.
 */
public class InterstitialAdActivity extends Activity {
    /**
     * Log tag, e.g. "MANAGE.InterstitialAdActivity".
     */
    private static final String TAG = "MANAGE." + InterstitialAdActivity.class.getSimpleName();

    /**
     * Intent extra under which the launcher must put a serializable InterstitialAdActivityEntity;
     * setupAdUrl and sendMessage read from it directly, so it has to be present.
     */
    public static final String APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY = "interstitialActivityEntity";
    /**
     * Extra checked in onCreate; a non-empty value makes the activity finish instead of showing
     * the ad.
     */
    private static final String APS_URL_KEY = "url";

    private FrameLayout mFrameLayout;
    private int mOriginalOrientation;
    /**
     * Set only when setupOrientation had to change the orientation; finish then requests the
     * original one back.
     */
    private boolean mNeedToResetOrientation;
    private InterstitialAdActivityEntity mActivityEntity;
    /**
     * True once a link was handed to the in-app browser; back and the close button then skip the
     * "close_btn_clicked" message.
     */
    private boolean mIsAdClickedNonExternal;
    /**
     * Created in setupWebView and given its WebViewClient afterwards in setupWebViewClient.
     */
    private WebView mWebview;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requesting no title has to happen before setContentView, which setupAdUrl calls later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (SettingsManagerFactory.getPublicSettingsManager(getApplicationContext()).isPlayServicesCheckEnabled()) {
            GooglePlayServicesChecker.checkPlayServices(this);
        }
        Intent intent = getIntent();
        mActivityEntity = (InterstitialAdActivityEntity) intent.getSerializableExtra(APS_INTERSTITIAL_ACTIVITY_ENTITY_KEY);
        Bundle bundle = intent.getExtras();
        // Starts empty, so a missing bundle and a missing extra both lead to showing the ad.
        String adUrl = "";
        if (bundle != null) {
            if (bundle.getString(APS_URL_KEY) != null) {
                adUrl = bundle.getString(APS_URL_KEY);
            }
        }
        // Only an absent or empty url extra shows the ad; savedInstanceState == null marks a first
        // launch, so a recreated activity does not fire the win URL again.
        if (adUrl.isEmpty()) {
            setupAdUrl(savedInstanceState == null);
        } else {
            finish();
        }
    }

    private void setupAdUrl(boolean isFirstSetup) {
        String html = mActivityEntity.getHtml();
        Log.d(TAG, "SDK actitivy html content " + html);
        final int width = mActivityEntity.getWidth();
        final int height = mActivityEntity.getHeight();
        // Null or empty HTML finishes at once without touching orientation or layout.
        if (TextUtils.isEmpty(html)) {
            finish();
        } else {
            setupOrientation();
            setupFrameLayout(html, width, height);
            // The win URL is tracked only on a first setup; setupWebViewClient needs mWebview, so
            // it must follow setupFrameLayout.
            if (isFirstSetup) {
                trackUrl(mActivityEntity.getWinUrl());
            }
            setupWebViewClient();
            setContentView(mFrameLayout);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reports a close only when the ad was not opened in the SDK browser.
        if (!mIsAdClickedNonExternal) {
            sendMessage("close_btn_clicked");
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the ad's orientation after any configuration change, keeping the screen locked
        // to it.
        setRequestedOrientation(screenOrientation(mActivityEntity.getOrientation()));
    }

    /** The screen orientation that shows a configuration orientation. */
    private static int screenOrientation(int orientation) {
        // Only ORIENTATION_LANDSCAPE maps to landscape; every other value, ORIENTATION_UNDEFINED
        // included, gives portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupFrameLayout(final String html, final int width, final int height) {
        // Converts the entity's dp size to pixels, e.g. 320 dp at density 2.0 gives 640 px, with
        // any fraction dropped by the int cast.
        final int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources()
                .getDisplayMetrics());
        final int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources()
                .getDisplayMetrics());
        // The hardware-acceleration window flag exists from Honeycomb and is set before any view
        // is attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT));
        // Child order sets the drawing order in the FrameLayout: dimmer at the bottom, ad WebView
        // over it, close button on top.
        setupDimmerView();
        setupWebView(html, widthInPixels, heightInPixels);
        setupCloseButton();
    }

    private void setupWebViewClient() {
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // An app-store URL wins over whatever link was tapped: the click URL is tracked
                // and the decoded store URL is opened outside the app.
                if(!TextUtils.isEmpty(mActivityEntity.getAppStoreUrl())) {
                    trackUrl(mActivityEntity.getClickUrl());
                    launchExternalBrowser(view, getDecodedUrl(mActivityEntity.getAppStoreUrl()));
                } else if(!TextUtils.isEmpty(mActivityEntity.getExternalArguments())) {
                    obtainExternalBrowserParameter(getExternalArgsObject(), view, url);
                } else {
                    // Otherwise the tapped URL goes to the SDK browser as it is, without decoding.
                    launchManageBrowser(view, url);
                }
                // Every branch above has already finished the popup and handed the link on.
                return true;
            }
        });
    }

    private void trackUrl(String clickUrl) {
        // Fires the given URL through a WinURLPageTask; used for both the win URL and the click
        // URL.
        WinURLPageTask wintask = new WinURLPageTask();
        wintask.execute(clickUrl);
    }

    private ExternalArgsObject getExternalArgsObject() {
        // Stays null when the external-arguments JSON fails to parse, which
        // obtainExternalBrowserParameter treats as a choice of the SDK browser.
        ExternalArgsObject externalargs = null;
        try {
            externalargs = new JsonResponseFactory().parseExternalArgs(mActivityEntity.getExternalArguments());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return externalargs;
    }

    private void obtainExternalBrowserParameter(final ExternalArgsObject externalargs, final WebView view, final String url) {
        // The external app is used only when arguments were parsed and ask for it; null arguments
        // fall back to the SDK browser.
        if(externalargs != null && externalargs.getExternalBrowser()) {
            launchExternalBrowser(view, getDecodedUrl(url));
        } else {
            launchManageBrowser(view, getDecodedUrl(url));
        }
    }

    private String getDecodedUrl(String url) {
        String decodedUrl = null;
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("managesdk://loadURL?url=")) {
                url = url.replace("managesdk://loadURL?url=", "");
            } else if (url.startsWith("managesdk://loadAppStoreURL?url=")) {
                url = url.replace("managesdk://loadAppStoreURL?url=", "");
            }
            try {
                decodedUrl = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return decodedUrl;
    }

    private void launchManageBrowser(final WebView view, final String url) {
        // Stops the ad page first so the tapped link is not also loaded inside the popup.
        view.stopLoading();
        // Marks the click and reports "ad_clicked" before the browser activity starts.
        adClickedInWebView();
        startActivity(new Intent(getApplicationContext(), ManageBrowserActivity.class).putExtra(
                ManageBrowserActivity.MNG_BROWSER_URL, url));
        finishPopup();
    }

    /*
     * Marks the ad as opened in the SDK browser, so closing the popup does not report a close,
     * and notifies the message center about the click.
     */
    private void adClickedInWebView() {
        mIsAdClickedNonExternal = true;
        sendMessage("ad_clicked");
    }

    private void launchExternalBrowser(final WebView view, final String url) {
        view.stopLoading();
        // The popup finishes before the external app starts; nothing is started when the URL is
        // null or empty, e.g. when decoding returned null.
        finishPopup();
        startNewTaskActivity(url);
    }

    private void startNewTaskActivity(final String url) {
        // "ad_clicked" is sent only when there is a URL to open, and FLAG_ACTIVITY_NEW_TASK opens
        // it in its own task.
        if (!TextUtils.isEmpty(url)) {
            sendMessage("ad_clicked");
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }
    }

    @SuppressWarnings("deprecation")
    private void setupWebView(final String html, final int width, final int height) {
        mWebview = new AdWebView(this);
        try {
            // Base64 lets loadData take the HTML without its '#' and '%' characters being read as
            // URL syntax.
            String data = Base64.encodeToString(html.getBytes("UTF-8"), 0);
            mWebview.loadData(data, "text/html; charset=utf-8", "base64");
        } catch (final UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding error occured, trying to use "
                    + "UTF-8" + " encoding.", e);
            // Fallback passes the raw HTML to loadData.
            mWebview.loadData(html, "text/html", "UTF-8");
        }
        setupWebViewSize(width, height);
        mFrameLayout.addView(mWebview);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setupWebViewSize(final int width, final int height) {
        View resizeContentView = findViewById(android.R.id.content);
        int fullWidth;
        int fullHeight;
        fullWidth = resizeContentView.getMeasuredWidth();
        fullHeight = resizeContentView.getMeasuredHeight();
        // When the content view has no measured size yet (width or height below 1), the size falls
        // back to the whole display: Display.getSize from HONEYCOMB_MR2, DisplayMetrics before it.
        if (fullWidth < 1 || fullHeight < 1) {
            final WindowManager windowManager = getWindowManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                final Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                fullWidth = size.x;
                fullHeight = size.y;
            } else {
                Display display = windowManager.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                fullWidth = outMetrics.widthPixels;
                fullHeight = outMetrics.heightPixels;
            }
        }
        mWebview.getLayoutParams().width = fullWidth;
        mWebview.getLayoutParams().height = fullHeight;
    }

    private void setupCloseButton() {
        ImageButton button = new CloseButton(this);
        mFrameLayout.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Close reports "close_btn_clicked" unless the ad was already opened in the SDK
                // browser, then finishes with a fade.
                if (!mIsAdClickedNonExternal) {
                    sendMessage("close_btn_clicked");
                }
                finishPopup();
            }
        });
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupDimmerView() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        final View dimmerView = new View(this);
        dimmerView.setId(256);
        dimmerView.setBackgroundColor(Color.DKGRAY);
        dimmerView.setLayoutParams(params);
        // Alpha 0.8 over dark gray; before Honeycomb a 3 ms AlphaAnimation from 1.0 to 0.8 with
        // fillAfter holds the same end value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dimmerView.setAlpha(0.8f);
        } else {
            final AlphaAnimation animation = new AlphaAnimation(1.0f, 0.8f);
            animation.setDuration(3);
            animation.setFillAfter(true);
            dimmerView.startAnimation(animation);
        }
        mFrameLayout.addView(dimmerView);
    }

    private void setupOrientation() {
        // Records the current orientation so finish can restore it; the orientation is changed
        // only when it differs from the ad's.
        mOriginalOrientation = getResources().getConfiguration().orientation;
        if (mOriginalOrientation != mActivityEntity.getOrientation()) {
            mNeedToResetOrientation = true;
            setRequestedOrientation(screenOrientation(mActivityEntity.getOrientation()));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // "will_disappear" is sent on every destroy, after whatever click or close message came
        // before it.
        sendMessage("will_disappear");
    }

    @Override
    public void finish() {
        // Restores the orientation only when setupOrientation changed it; the early finish calls
        // in onCreate and setupAdUrl run with the flag still false.
        if (mNeedToResetOrientation) {
            setRequestedOrientation(screenOrientation(mOriginalOrientation));
        }
        super.finish();
    }

    private void finishPopup() {
        finish();
        // Called after finish so the fade animations apply to this activity's exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void sendMessage(final String what) {
        // Each message goes to the MessageCenter instance for the entity's controller id, so
        // mActivityEntity must be set before any message is sent.
        MessageCenter.getInstance(mActivityEntity.getControllerId()).sendMessage(new InterstitialAdMessage(what));
    }
}
