package com.ixtazo.twpublishing.ui;

import android.app.Activity;

/**
 * Shows the web page whose URL is the WEB_URL extra.
 */
public class TWWebviewActivity extends Activity {
    private static final String TAG = "TWWebviewActivity";

    public static final String WEB_URL = "web_url";
}
