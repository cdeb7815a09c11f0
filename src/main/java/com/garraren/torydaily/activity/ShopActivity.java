/*
 * Shows the shop web page inside a WebView with back, forward, reload and close buttons. The
 * default address is built from string resources, and an http or https URL passed in the intent
 * replaces it. A private WebViewClient keeps every link inside the WebView, shows progress and
 * locks reload while a page loads, and refreshes back and forward enablement when a load finishes.
 * It also answers HTTP authentication challenges from the default shop host with fixed
 * credentials. The hardware back key walks the web history before leaving the screen.
 */
package com.garraren.torydaily.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.garraren.torydaily.BaseActivity;
import com.vellazo.torydaily.R;

public class ShopActivity extends BaseActivity {

    /**
     * Intent extra holding an optional start URL; values whose scheme is not http or https are
     * ignored.
     */
    public static final String EXTRA_SHOP_URL = "shop_url";

    private String shopUrl;
    private String shopHost;
    private WebView webView;
    private ImageButton backBtn;
    private ImageButton forwardBtn;
    private ImageButton reloadBtn;
    private ImageButton closeBtn;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appScheme = getString(R.string.base_url);
        String basePath = getString(R.string.base_path);
        // shop_url is a format resource, and the scheme and base path resources fill its two
        // arguments.
        shopUrl = getString(R.string.shop_url, appScheme, basePath);
        // The host is taken from the resource-built URL before any intent override. Credentials
        // are therefore offered only to that host, even when a different start URL is loaded.
        shopHost = Uri.parse(shopUrl).getHost();

        setInternalContentView(R.layout.activity_shop);

        Intent intent = getIntent();
        String intentUrl = intent.getStringExtra(EXTRA_SHOP_URL);
        // A missing extra or a non-web scheme keeps the default URL.
        if (intentUrl != null && isWebUrl(intentUrl)) {
            shopUrl = intentUrl;
        }

        backBtn = (ImageButton) findViewById(R.id.backBtn);
        forwardBtn = (ImageButton) findViewById(R.id.forwardBtn);
        reloadBtn = (ImageButton) findViewById(R.id.reloadBtn);
        closeBtn = (ImageButton) findViewById(R.id.closeBtn);
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // The activity is the click listener for all four buttons, and onClick tells them apart by
        // identity.
        closeBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        forwardBtn.setOnClickListener(this);
        reloadBtn.setOnClickListener(this);

        // Both navigation buttons start disabled and are set from the WebView history after the
        // first page finishes.
        forwardBtn.setEnabled(false);
        backBtn.setEnabled(false);

        webView.loadUrl(shopUrl);
    }

    @Override
    public void onClick(View view) {
        // The base class sees the click first, so it can handle views of its own.
        super.onClick(view);

        if (view == closeBtn) {
            ShopActivity.this.finish();
        } else if (view == forwardBtn) {
            webView.goForward();
        } else if (view == backBtn) {
            webView.goBack();
        } else if (view == reloadBtn) {
            webView.reload();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history and only leaves the screen once the history is
        // empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            // Reload stays disabled while a page loads and is re-enabled in onPageFinished.
            reloadBtn.setEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
            reloadBtn.setEnabled(true);
            updateNavigationButtons();
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // The host match ignores case; challenges from any other host go to the default
            // WebViewClient handling.
            if (shopHost != null && shopHost.equalsIgnoreCase(host)) {
                handler.proceed("USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
            } else {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }
        }

    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Runs after every finished load, so the buttons reflect the WebView's current history.
     */
    private void updateNavigationButtons() {
        backBtn.setEnabled(webView.canGoBack());
        forwardBtn.setEnabled(webView.canGoForward());
    }

    @Override
    protected boolean shouldShowActionBar() {
        // Hides the action bar; this screen's own button row supplies navigation.
        return false;
    }
}
