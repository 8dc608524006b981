/*
 * Builds two fixed paths under Context.getFilesDir(): the twipe base, which PublicationHelper
 * extends with per-publication folders, and the splash advert image.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import java.io.File;

/**
 * Locations under the app's files directory. Paths are only built; nothing is created here.
 */
public class FileLocationHelper {

    private static final String TAG = "FileLocationHelper";

    /**
     * <files>/twipe: holds the publication folders (publication_<id>).
     */
    public static File twipeBaseDirectory(Context context) {
        return new File(context.getFilesDir(), "twipe");
    }

    /**
     * <files>/advertise/splash.jpg: the splash advert shown at startup when present.
     */
    public static File splashAdvertiseImage(Context context) {
        // Uses the same advertise folder as ContentPackageHelper's per-package advert folders.
        return new File(new File(context.getFilesDir(), "advertise"), "splash.jpg");
    }
}
