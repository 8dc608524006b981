/*
 * Keeps one static map, guarded by its own lock, that serves every caller; get is the only way in.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces loaded from assets, each loaded once and kept for the life of the process.
 */
public class Typefaces {

    private static final String TAG = "Typefaces";

    private static final HashMap<String, Typeface> sCache = new HashMap<String, Typeface>();

    /**
     * The typeface at assetPath (e.g. "fonts/x.otf"), or null when it cannot be loaded.
     */
    public static Typeface get(Context context, String assetPath) {
        // The lock lets several threads call get at once. A failed load is not cached, so every
        // later call for that path tries again and returns null again.
        synchronized (sCache) {
            if (!sCache.containsKey(assetPath)) {
                try {
                    sCache.put(assetPath, Typeface.createFromAsset(context.getAssets(), assetPath));
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath + "': " + e.getMessage());
                    return null;
                }
            }
            return sCache.get(assetPath);
        }
    }
}
