/*
 * Sets the preferences layout and, on a first creation only, adds a TWSubscriptionFragment to
 * fragment_container with the stored subscription type as its aboType argument.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWLoginHelper;

/**
 * Settings screen: the subscription login, its text naming the stored subscription type.
 */
public class TWPreferencesActivity extends SherlockFragmentActivity {
    private static final String TAG = "TWPreferencesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        // On recreation the fragment manager restores the earlier fragment, so adding again would
        // stack a second copy.
        if (savedInstanceState == null) {
            // PAPER, DIGITAL, "all" or null (not logged in).
            Bundle arguments = new Bundle();
            arguments.putString("aboType", TWLoginHelper.getSubscriptionType(this));
            TWSubscriptionFragment fragment = new TWSubscriptionFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }
}
