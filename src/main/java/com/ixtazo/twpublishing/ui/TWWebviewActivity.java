/*
 * Hosts one WebView that fills the activity, loads the URL from the WEB_URL extra and keeps
 * followed links inside itself. onPause starts the application's activity transition timer and
 * onResume stops it. Each hand-over between this and another app activity therefore starts the
 * timer and stops it again.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.twpublishing.TWApplication;

/**
 * Shows the web page whose URL is the WEB_URL extra.
 */
public class TWWebviewActivity extends Activity {
    private static final String TAG = "TWWebviewActivity";

    /**
     * Intent extra key whose string value is the URL that onCreate loads.
     */
    public static final String WEB_URL = "web_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // links followed on the page stay in this view
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(WEB_URL));
    }

    // an app activity: moving to or from it is no trip to the background

    @Override
    protected void onResume() {
        super.onResume();
        ((TWApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }
}
