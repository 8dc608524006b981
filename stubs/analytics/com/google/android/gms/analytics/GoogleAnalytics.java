/*
 * Stand-in for Google Play services' GoogleAnalytics, which is not available to this build. Only
 * the members the app calls; its tracker keeps the hits in memory and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private Tracker mTracker;

    private GoogleAnalytics() {
    }

    /**
     * The context is unused here, while the library builds its instance from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * The app's one tracker: every call returns the same instance (the configuration resource is
     * not read).
     */
    public synchronized Tracker newTracker(int configResId) {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
