/*
 * Stand-in for Google Analytics v3's EasyTracker (libGoogleAnalyticsServices), which is not
 * available to this build. Only the members the app calls; it logs the calls and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

    private static final String TAG = "EasyTracker";

    private static EasyTracker sInstance;

    private EasyTracker() {
    }

    /**
     * The context is ignored here, while the library's EasyTracker reads its configuration through
     * it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart " + activity.getClass().getSimpleName() + " (not sent)");
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop " + activity.getClass().getSimpleName() + " (not sent)");
    }
}
