package com.ixtazo.twpublishing.ui.flanderstoday;

import android.support.v4.app.Fragment;

/**
 * Live-news home of the phone.
 */
public class FTPhoneHomeFragment extends Fragment {
    private static final String TAG = "FTPhoneHomeFragment";

    /**
     * Shows the live news again after a live-news check.
     */
    public void update() {
    }
}
