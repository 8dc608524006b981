package com.ixtazo.twpublishing.api;

import android.content.Context;

/**
 * Checks the live-news edition in the background and reports to its listener when the check ends.
 */
public class FTLiveNewsUpdateHelper {
    private static final String TAG = "FTLiveNewsUpdateHelper";
    private final Context mContext;
    private onLiveNewsUpdateHelperListener listener;

    public FTLiveNewsUpdateHelper(Context context) {
        mContext = context;
    }

    public void setOnLiveNewsUpdateHelperListener(onLiveNewsUpdateHelperListener listener) {
        this.listener = listener;
    }

    public void checkLatestLiveNews() {
    }

    public static abstract class onLiveNewsUpdateHelperListener {

        public abstract void onLiveNewsCheckFinished();

    }
}
