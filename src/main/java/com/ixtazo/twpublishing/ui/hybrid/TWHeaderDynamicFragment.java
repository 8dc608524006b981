package com.ixtazo.twpublishing.ui.hybrid;

import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * Header bar of category cells; a subclass draws each cell's background.
 */
public abstract class TWHeaderDynamicFragment extends Fragment {
    private static final String TAG = "TWHeaderDynamicFragment";

    /**
     * Draws the background of a header cell, a TextView in a LinearLayout, for its focus state.
     */
    protected abstract void setupBackground(TextView tv, boolean hasFocus);
}
