/*
 * Static path builders for downloaded content, all rooted at Context.getFilesDir(). Per-package
 * paths nest: getHtml5TODirectory, then getHtml5TODirectoryForContentPackageId, then
 * getContentDirectoryForContentPackageId. ContentPackageHelper puts teaserlist.json in the same
 * per-package folder. Both cover files share the private covers folder and differ only in their
 * file-name prefix.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import java.io.File;

/**
 * Locations of downloaded files under the app's files directory. Paths are only built; nothing
 * is created here. Note the argument order differs between methods.
 */
public class TWDownloadFileManager {

    private static final String TAG = "TWDownloadFileManager";

    /**
     * <files>/html5to/<cpId>/data: the package's content files (images named by the reader).
     */
    public static File getContentDirectoryForContentPackageId(Context context, int contentPackageId) {
        // Example: id 42 gives <files>/html5to/42/data.
        return new File(getHtml5TODirectoryForContentPackageId(context, contentPackageId), "data");
    }

    /**
     * <files>/covers/cover_<cpId>.jpg
     */
    public static File getContentPackageCoverThumbPathWithID(int contentPackageId, Context context) {
        // Example: id 12 gives cover_12.jpg.
        return new File(getCoversDirectory(context), "cover_" + contentPackageId + ".jpg");
    }

    /**
     * <files>/covers/cover_small_<cpId>.jpg (archive grid)
     */
    public static File getContentPackageCoverThumbSmallPathWithID(int contentPackageId, Context context) {
        // The "small_" inserted before the numeric id keeps these names from clashing with the
        // large covers; id 12 gives cover_small_12.jpg.
        return new File(getCoversDirectory(context), "cover_small_" + contentPackageId + ".jpg");
    }

    /**
     * <files>/reader/index.html: the bundled reader, copied from assets/reader.
     */
    public static File getDefaultReaderHtmlFile(Context context) {
        return new File(new File(context.getFilesDir(), "reader"), "index.html");
    }

    /**
     * <files>/html5to: one folder per package with its reader in html/.
     */
    public static File getHtml5TODirectory(Context context) {
        return new File(context.getFilesDir(), "html5to");
    }

    /**
     * <files>/html5to/<cpId>
     */
    public static File getHtml5TODirectoryForContentPackageId(Context context, int contentPackageId) {
        return new File(getHtml5TODirectory(context), String.valueOf(contentPackageId));
    }

    /**
     * <files>/livenews/thumbs/<imageId>.jpg
     */
    public static File getTeaserListThumbnailPathWithID(String articleImageId, Context context) {
        // ".jpg" is appended to the string id as given; "abc" gives
        // <files>/livenews/thumbs/abc.jpg.
        return new File(new File(new File(context.getFilesDir(), "livenews"), "thumbs"), articleImageId + ".jpg");
    }

    /**
     * Private, so every cover path comes from the two methods above.
     */
    private static File getCoversDirectory(Context context) {
        return new File(context.getFilesDir(), "covers");
    }
}
