/*
 * Shows a URL inside the app. The top part holds an address label, a horizontal progress bar and a
 * WebView, and a row of back, forward, stop, refresh and open-elsewhere buttons sits below. The
 * URL comes from the MNG_BROWSER_URL intent extra and is loaded once, when the WebView is built.
 * The WebViewClient keeps every link in this WebView. Its page start and finish callbacks, with
 * the chrome client's progress callback, keep the label, the bar and each button's enabled state
 * in step with the page. finish removes the views at once and destroys the WebView later on the UI
 * thread.
 */
package com.manage.managesdk.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.manage.managesdk.view.BackButton;
import com.manage.managesdk.view.ChooserButton;
import com.manage.managesdk.view.NextButton;
import com.manage.managesdk.view.RefreshButton;
import com.manage.managesdk.view.StopButton;

import java.util.Timer;
import java.util.TimerTask;

public class ManageBrowserActivity extends Activity {

    /**
     * Padding in pixels on all four sides of the address label.
     */
    private static final int ADDRESS_LABEL_PADDING = 10;
    /**
     * Both containers are measured at MATCH_PARENT height, so with total weight 11 and window
     * height H the shortfall of -H is split by weight: the top gets H - H/11 = 10H/11 and the
     * button row H - 10H/11 = H/11.
     */
    private static final float BOTTOM_CONTAINER_WEIGHT = 10.0f;
    /**
     * A negative margin in pixels pulls the WebView 10 px up over the progress bar's lower edge.
     */
    private static final int PROGRESSBAR_BOTTOM_MARGIN = -10;
    private static final float TOP_CONTAINER_WEIGHT = 1.0f;
    /**
     * Intent extra holding the URL to open; InterstitialAdActivity sets it when it hands a link
     * over.
     */
    public static final String MNG_BROWSER_URL = "mng_browser_url";

    private ImageButton mBackButton;
    private ImageButton mNextButton;
    private ImageButton mStopButton;
    private ImageButton mRefreshButton;
    private LinearLayout mTopContainer;
    private LinearLayout mMainContainer;
    private LinearLayout mBottomButtonsContainer;
    private WebView mWebView;
    private ImageButton mChooseBrowserButton;
    private TextView mAddressTextView;
    /**
     * Starting URL from the intent; it stays fixed while the user browses, and the chooser button
     * opens this value.
     */
    private String mUrl = null;
    private ProgressBar mLoadingProgressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is built, because the address label and the WebView use it during
        // setup.
        mUrl = getIntent().getStringExtra(MNG_BROWSER_URL);
        setContentView(setupMainContainer());
    }

    private LinearLayout setupMainContainer() {
        mMainContainer = new LinearLayout(this);
        mMainContainer.setOrientation(LinearLayout.VERTICAL);
        mMainContainer.setBackgroundColor(Color.WHITE);
        mMainContainer.setLayoutParams(new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        // The top container is added first so it sits above the button row.
        mMainContainer.addView(setupTopContainer());
        mMainContainer.addView(setupBottomButtonsContainer());
        return mMainContainer;
    }

    private LinearLayout setupTopContainer() {
        mTopContainer = new LinearLayout(this);
        mTopContainer.setOrientation(LinearLayout.VERTICAL);
        mTopContainer.setBackgroundColor(Color.WHITE);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        params.weight = TOP_CONTAINER_WEIGHT;
        mTopContainer.setLayoutParams(params);
        // Label, progress bar and WebView are stacked top to bottom in this order.
        mTopContainer.addView(setupAddressLabel());
        mTopContainer.addView(setupProgressBar());
        mTopContainer.addView(setupWebView());
        return mTopContainer;
    }

    private LinearLayout setupBottomButtonsContainer() {
        mBottomButtonsContainer = new LinearLayout(this);
        mBottomButtonsContainer.setOrientation(LinearLayout.HORIZONTAL);
        mBottomButtonsContainer.setBackgroundColor(Color.WHITE);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        params.weight = BOTTOM_CONTAINER_WEIGHT;
        mBottomButtonsContainer.setLayoutParams(params);
        mBottomButtonsContainer.addView(setupBackButton());
        mBottomButtonsContainer.addView(setupNextButton());
        mBottomButtonsContainer.addView(setupStopButton());
        mBottomButtonsContainer.addView(setupRefreshButton());
        mBottomButtonsContainer.addView(setupChooseBrowserButton());
        return mBottomButtonsContainer;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private WebView setupWebView() {
        mWebView = new WebView(this);
        mWebView.setLayoutParams(new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyWebViewChromeClient());
        // JavaScript, zoom and scrollbars are turned on for arbitrary pages; display zoom controls
        // and content access are set only from Honeycomb, where those setters exist.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(true);
            mWebView.getSettings().setAllowContentAccess(true);
        }
        mWebView.getSettings().setSupportZoom(true);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.requestFocus(View.FOCUS_DOWN);
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // Down or up touches give the WebView focus so fields in the page can take
                        // keyboard input; returning false leaves the touch itself to the WebView.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        // A null or empty URL leaves the WebView blank.
        if (!TextUtils.isEmpty(mUrl)) {
            mWebView.loadUrl(mUrl);
        }
        return mWebView;
    }

    private TextView setupAddressLabel() {
        mAddressTextView = new TextView(this);
        mAddressTextView.setTextColor(Color.BLACK);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mAddressTextView.setLayoutParams(params);
        mAddressTextView.setPadding(ADDRESS_LABEL_PADDING, ADDRESS_LABEL_PADDING,
                ADDRESS_LABEL_PADDING, ADDRESS_LABEL_PADDING);
        mAddressTextView.setSingleLine();
        mAddressTextView.setMaxLines(1);
        // Shows the starting URL until onPageStarted replaces it.
        mAddressTextView.setText(mUrl);
        return mAddressTextView;
    }

    private ProgressBar setupProgressBar() {
        // Horizontal style with the default maximum, so the 0 to 100 values from onProgressChanged
        // fill the bar.
        mLoadingProgressBar = new ProgressBar(getApplicationContext(), null,
                android.R.attr.progressBarStyleHorizontal);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = PROGRESSBAR_BOTTOM_MARGIN;
        mLoadingProgressBar.setLayoutParams(params);
        return mLoadingProgressBar;
    }

    private ImageButton setupBackButton() {
        mBackButton = new BackButton(this);
        // Back and forward start disabled; onPageFinished enables them once the history allows it.
        updateButtonState(mBackButton, false);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The label takes the current URL before navigating, and onPageStarted for the new
                // page overwrites it.
                mAddressTextView.setText(mWebView.getUrl());
                mWebView.goBack();
                determineBackButtonFlow();
            }
        });
        return mBackButton;
    }

    private ImageButton setupNextButton() {
        mNextButton = new NextButton(this);
        updateButtonState(mNextButton, false);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mAddressTextView.setText(mWebView.getUrl());
                mWebView.goForward();
                determineNextButtonFlow();
            }
        });
        return mNextButton;
    }

    private ImageButton setupStopButton() {
        mStopButton = new StopButton(this);
        // Stop and refresh get no initial state; the first onPageStarted enables stop and disables
        // refresh.
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mAddressTextView.setText(mWebView.getUrl());
                mWebView.stopLoading();
            }
        });
        return mStopButton;
    }

    private ImageButton setupRefreshButton() {
        mRefreshButton = new RefreshButton(this);
        mRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mAddressTextView.setText(mWebView.getUrl());
                mWebView.reload();
            }
        });
        return mRefreshButton;
    }

    private ImageButton setupChooseBrowserButton() {
        mChooseBrowserButton = new ChooserButton(this);
        mChooseBrowserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opens the starting URL, not the page now shown, in another app.
                startNewTaskActivity();
            }
        });
        return mChooseBrowserButton;
    }

    private String convertLinkForMarket(final String adUrl) {
        String convertedAdUrl = adUrl;
        if (convertedAdUrl.startsWith("market://")) {
            convertedAdUrl = convertedAdUrl.replace("market://",
                    "https://play.google.com/store/apps/");
        }
        return convertedAdUrl;
    }

    private void startNewTaskActivity() {
        // Nothing happens when the starting URL is null or empty; otherwise it opens in its own
        // task.
        if (!TextUtils.isEmpty(mUrl)) {
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(newIntent);
        }
    }

    @Override
    public void finish() {
        // WebView destruction is delayed by the zoom controls timeout so any zoom controls on
        // screen can expire first; the timer cancels itself after its single run, and the destroy
        // runs on the UI thread.
        final long timeout = ViewConfiguration.getZoomControlsTimeout();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mWebView != null) {
                            mWebView.destroy();
                            mWebView = null;
                        }
                    }
                });
            }
        }, timeout);
        final ViewGroup view = (ViewGroup) getWindow().getDecorView();
        // The views leave the window at once, before super.finish.
        view.removeAllViews();
        super.finish();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled = false;
        // Back walks the WebView history while it can; otherwise the default handling applies,
        // which closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mAddressTextView.setText(mWebView.getUrl());
            mWebView.goBack();
            determineBackButtonFlow();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void determineBackButtonFlow() {
        // Enables back exactly when the WebView can go back, and dims it otherwise;
        // determineNextButtonFlow does the same for forward.
        if (mWebView.canGoBack()) {
            updateButtonState(mBackButton, true);
        } else {
            updateButtonState(mBackButton, false);
        }
    }

    private void determineNextButtonFlow() {
        if (mWebView.canGoForward()) {
            updateButtonState(mNextButton, true);
        } else {
            updateButtonState(mNextButton, false);
        }
    }

    private class MyWebViewChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar is shown on every progress update and hidden once progress reaches 100.
            mLoadingProgressBar.setVisibility(ProgressBar.VISIBLE);
            mLoadingProgressBar.setProgress(newProgress);
            if (newProgress == 100) {
                mLoadingProgressBar.setVisibility(ProgressBar.INVISIBLE);
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mAddressTextView.setText(url);
            // While a page loads, stop is enabled and refresh disabled; onPageFinished reverses
            // this and recomputes back and forward.
            updateButtonState(mStopButton, true);
            updateButtonState(mRefreshButton, false);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            mAddressTextView.setText(url);
            updateButtonState(mStopButton, false);
            updateButtonState(mRefreshButton, true);
            determineBackButtonFlow();
            determineNextButtonFlow();
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Every link stays in this WebView; returning true after loadUrl cancels the original
            // load, so only the rewritten URL loads.
            mAddressTextView.setText(url);
            view.loadUrl(convertLinkForMarket(url));
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateButtonState(ImageButton button, boolean isEnable) {
        // Enabled buttons get full alpha and disabled ones 0.5; below Honeycomb only the enabled
        // state changes, since setAlpha exists from Honeycomb.
        if (isEnable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                button.setAlpha(1.0f);
            }
            button.setEnabled(true);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                button.setAlpha(0.5f);
            }
            button.setEnabled(false);
        }
    }
}
