/*
 * Adds nothing to FTLiveNewsGridFragment but its own log tag; the grid, the listener contract and
 * update() behave as in the parent.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

/**
 * Live-news home of the phone: the live-news grid. The activity keeps one instance and shows it
 * again on every return home, so it holds no child fragments (support-v4 does not renew a removed
 * fragment's child fragment manager).
 */
public class FTPhoneHomeFragment extends FTLiveNewsGridFragment {
    private static final String TAG = "FTPhoneHomeFragment";
}
