/*
 * Reads and writes the app's settings in the default SharedPreferences: the chosen region and its
 * download token, the last started app version, the last content package update, the preferred
 * reader, the archive setting, and plain values under any key. The other download tokens come from
 * string resources, so they are fixed per build rather than stored. Every write uses commit, which
 * writes to disk before returning, so each setter costs a disk write on the calling thread.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Values kept in the default shared preferences. Note the argument order: get...(Context, key)
 * but save...(Context, value, key).
 */
public class TWPreferencesHelper {

    private static final String TAG = "TWPreferencesHelper";

    private static final String KEY_DOWNLOAD_TOKEN = "UD_DOWNLOAD_TOKEN";
    private static final String KEY_REGIO_NAME = "UD_REGIO_NAME";
    private static final String KEY_LAST_STARTED_VERSION = "UD_LAST_STARTED_VERSION";
    private static final String KEY_LAST_CONTENTPACKAGE_UPDATE = "UD_LAST_CONTENTPACKAGE_UPDATE";
    public static final String KEY_PREFERED_READER = "UD_PREFERED_READER";

    /**
     * These are the preferences a PreferenceManager settings screen writes by default, so keys
     * used here and settings keys share one namespace.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // download tokens

    /**
     * The primary token: the one of the chosen region. Null until a region is chosen.
     */
    public static String getDownloadToken(Context context) {
        return getPreferences(context).getString(KEY_DOWNLOAD_TOKEN, null);
    }

    public static void setDownloadToken(Context context, String downloadToken) {
        getPreferences(context).edit().putString(KEY_DOWNLOAD_TOKEN, downloadToken).commit();
    }

    public static String getSecondaryDownloadToken(Context context) {
        // An empty resource string means the token is not configured and becomes null.
        return emptyToNull(context.getString(R.string.secondary_download_token));
    }

    public static String getSpecialsDownloadToken(Context context) {
        return emptyToNull(context.getString(R.string.specials_download_token));
    }

    public static String getLiveNewsDownloadToken(Context context) {
        return emptyToNull(context.getString(R.string.live_news_download_token));
    }

    /**
     * A new list [primary, secondary, specials] without the tokens that are not set; callers may
     * change it.
     */
    public static ArrayList<String> getAllDownloadTokens(Context context) {
        ArrayList<String> downloadTokens = new ArrayList<String>();
        // The order is primary, secondary, specials, and the live news token is never included.
        // Example: no region chosen, secondary "a", specials "" gives ["a"].
        String[] tokens = {getDownloadToken(context), getSecondaryDownloadToken(context), getSpecialsDownloadToken(context)};
        for (String token : tokens) {
            // The length check also drops a primary token stored as an empty string, which
            // emptyToNull does not cover.
            if (token != null && token.length() > 0) {
                downloadTokens.add(token);
            }
        }
        return downloadTokens;
    }

    // region

    public static String getRegioName(Context context) {
        return getPreferences(context).getString(KEY_REGIO_NAME, null);
    }

    public static void setRegioName(Context context, String regioName) {
        getPreferences(context).edit().putString(KEY_REGIO_NAME, regioName).commit();
    }

    // app version

    public static int getLastStartedVersion(Context context) {
        // 0 until a version is saved, so a first start reads as version 0.
        return getPreferences(context).getInt(KEY_LAST_STARTED_VERSION, 0);
    }

    public static void setLastStartedVersion(Context context, int versionCode) {
        getPreferences(context).edit().putInt(KEY_LAST_STARTED_VERSION, versionCode).commit();
    }

    public static void saveLastContentPackageUpdate(Date date, Context context) {
        // Stored as milliseconds since the epoch. date must not be null. The arguments run (date,
        // context), unlike the getters.
        getPreferences(context).edit().putLong(KEY_LAST_CONTENTPACKAGE_UPDATE, date.getTime()).commit();
    }

    /**
     * The reader chosen by the user, stored as the ordinal of its DownloadMode; the tablet-optimised
     * reader until one is chosen.
     */
    public static TWDownloadHelper.DownloadMode getPreferedReaderVersion(Context context) {
        // The stored value is the enum ordinal, so reordering or inserting DownloadMode constants
        // changes what saved values mean.
        int ordinal = getPreferences(context).getInt(KEY_PREFERED_READER, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal());
        TWDownloadHelper.DownloadMode[] modes = TWDownloadHelper.DownloadMode.values();
        // Catches an ordinal outside the current enum, e.g. a stored 5 with three modes falls back
        // to tablet-optimised.
        if (ordinal < 0 || ordinal >= modes.length) {
            return TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
        }
        return modes[ordinal];
    }

    /**
     * The archive setting: a number of days or of editions. A settings screen stores it as a
     * String, code may store an int; without a value the app's default_archive applies.
     */
    public static int getArchiveIntValue(Context context, String key) {
        int defaultValue = context.getResources().getInteger(R.integer.default_archive);
        // getAll is used instead of getInt because getInt throws ClassCastException when the
        // stored value is a String.
        Object value = getPreferences(context).getAll().get(key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                // Example: " 30 " gives 30. "thirty" is logged and the default applies. Any other
                // stored type, such as a Long, also gets the default.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                Log.w(TAG, "archive value " + value + " is not a number");
            }
        }
        return defaultValue;
    }

    // plain values

    public static boolean getBooleanValue(Context context, String key) {
        // A missing key gives false. Like the other plain getters, this throws ClassCastException
        // when the key holds a value of another type.
        return getPreferences(context).getBoolean(key, false);
    }

    public static void saveBooleanValue(Context context, boolean value, String key) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public static int getIntvalue(Context context, String key) {
        return getPreferences(context).getInt(key, 0);
    }

    public static void saveIntValue(Context context, int value, String key) {
        getPreferences(context).edit().putInt(key, value).commit();
    }

    public static long getLongvalue(Context context, String key) {
        return getPreferences(context).getLong(key, 0);
    }

    public static void saveLongValue(Context context, long value, String key) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static String getStringValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void saveStringValue(Context context, String value, String key) {
        getPreferences(context).edit().putString(key, value).commit();
    }

    private static String emptyToNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }
}
