package com.ixtazo.twpublishing.ui;

import android.app.Activity;

/**
 * Lets the reader choose a region.
 */
public class TWRegioActivity extends Activity {
    private static final String TAG = "TWRegioActivity";
}
