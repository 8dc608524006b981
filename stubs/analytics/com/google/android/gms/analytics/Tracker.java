/*
 * Stand-in for Google Play services' analytics Tracker, which is not available to this build.
 * Only the members the app calls, plus getHits(): it keeps each hit in memory and logs it, and
 * sends nothing.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Tracker";

    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();

    private String mScreenName;

    Tracker() {
    }

    /**
     * Sets the screen name ("&cd") put on the hits sent after this call.
     */
    public synchronized void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    /**
     * Keeps the hit (with the current screen name) and logs it.
     */
    public synchronized void send(Map<String, String> params) {
        // A hit here holds only the screen name and the given fields; the library's tracker also
        // adds fields such as the tracking and client ids.
        Map<String, String> hit = new HashMap<String, String>();
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        hit.putAll(params);
        mHits.add(hit);
        Log.d(TAG, "hit (not sent): " + hit);
    }

    /**
     * The hits sent so far, oldest first (a copy).
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(mHits);
    }
}
