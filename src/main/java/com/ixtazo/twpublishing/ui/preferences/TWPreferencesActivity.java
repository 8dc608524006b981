package com.ixtazo.twpublishing.ui.preferences;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Settings screen.
 */
public class TWPreferencesActivity extends SherlockFragmentActivity {
    private static final String TAG = "TWPreferencesActivity";
}
