/*
 * Reads ContentPackage and ContentPackagePublication rows through the application's DAO session,
 * and builds file paths from a package id. Every token lookup goes through
 * latestContentPackageForDownloadTokens, which sorts by publication date, newest first, and takes
 * a single row. The list queries use the same order. Path methods build folders under getFilesDir;
 * the teaser list reuses TWDownloadFileManager's html5to layout, so both must agree. Date
 * formatting turns a null date into an empty string.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lookups of content packages (editions) in the database, newest first, and the paths of their
 * files under the app's files directory (paths are only built, nothing is created).
 */
public class ContentPackageHelper {

    private static final String TAG = "ContentPackageHelper";

    /**
     * Values of the PublicationTitleFormat column. mainPublicationForContentPackage compares them
     * with eq, so the stored spelling must match exactly.
     */
    public static final String TITLE_FORMAT_TABLET_OPTIMIZED = "TabletOptimized";
    public static final String TITLE_FORMAT_PDF = "PDF";

    private static final String SHORT_DATE_PATTERN = "dd/MM/yyyy";
    /**
     * In the default locale, EEEE gives the full weekday name and MMMM the full month name. d has
     * no leading zero, unlike the dd in the short pattern.
     */
    private static final String LONG_DATE_PATTERN = "EEEE d MMMM yyyy";

    /**
     * Casts the application context to TWApplication, so this throws ClassCastException for a
     * context whose application is of another class.
     */
    private static ContentPackageDao getContentPackageDao(Context context) {
        return ((TWApplication) context.getApplicationContext()).daoSession.getContentPackageDao();
    }

    /**
     * The newest package of the primary download token, downloaded or not; null when there is
     * none (or no primary token yet).
     */
    public static ContentPackage latestContentPackage(Context context) {
        String downloadToken = TWPreferencesHelper.getDownloadToken(context);
        if (downloadToken == null) {
            return null;
        }
        // The single token is wrapped in a list so the multi-token query can serve it as well.
        ArrayList<String> downloadTokens = new ArrayList<String>();
        downloadTokens.add(downloadToken);
        return latestContentPackageForDownloadTokens(context, downloadTokens);
    }

    /**
     * The newest package of any of the given tokens; null when there is none.
     */
    public static ContentPackage latestContentPackageForDownloadTokens(Context context, ArrayList<String> downloadTokens) {
        // An empty token list returns null without running a query.
        if (downloadTokens.isEmpty()) {
            return null;
        }
        // in(...) matches any of the tokens, and orderDesc plus limit(1) fetch only the newest
        // row. Example: token A has a package dated 1 March and token B one dated 3 March; the
        // result is the 3 March package, whichever token it has.
        List<ContentPackage> contentPackages = getContentPackageDao(context).queryBuilder()
                .where(ContentPackageDao.Properties.DownloadToken.in(downloadTokens.toArray()))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .limit(1)
                .list();
        return contentPackages.isEmpty() ? null : contentPackages.get(0);
    }

    /**
     * The newest package of the live-news token; null when there is none.
     */
    public static ContentPackage latestLiveNewsContentPackage(Context context) {
        String liveNewsToken = TWPreferencesHelper.getLiveNewsDownloadToken(context);
        if (liveNewsToken == null) {
            return null;
        }
        // Same path as latestContentPackage, but with the live-news token.
        ArrayList<String> downloadTokens = new ArrayList<String>();
        downloadTokens.add(liveNewsToken);
        return latestContentPackageForDownloadTokens(context, downloadTokens);
    }

    /**
     * All packages of the token, newest first. A null token throws IllegalArgumentException (the
     * database refuses a null bind value).
     */
    public static List<ContentPackage> getAllContentPackagesForDownloadToken(Context context, String downloadToken) {
        // Has no limit and no download filter, so it includes packages that were never downloaded.
        return getContentPackageDao(context).queryBuilder()
                .where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .list();
    }

    /**
     * The newest numberToKeep downloaded packages of the token.
     */
    public static List<ContentPackage> getAllContentPackagesToKeepForDownloadToken(Context context, String downloadToken, int numberToKeep) {
        // The two conditions are ANDed. With numberToKeep 3, this gives at most the three newest
        // downloaded packages, and fewer when fewer are downloaded.
        return getContentPackageDao(context).queryBuilder()
                .where(ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
                        ContentPackageDao.Properties.ContentPackageDownloaded.eq(true))
                .orderDesc(ContentPackageDao.Properties.ContentPackagePublicationDate)
                .limit(numberToKeep)
                .list();
    }

    /**
     * The package with this id, null when it is not stored. Id 0 stands for "no package": it gives
     * an empty, unsaved package (placeholder cover).
     */
    public static ContentPackage contentPackageForContentPackageId(int contentPackageId, Context context) {
        // Id 0 returns before the DAO is touched, and the returned object is never inserted.
        if (contentPackageId == 0) {
            return new ContentPackage(0);
        }
        return getContentPackageDao(context).load((long) contentPackageId);
    }

    /**
     * The package's publication for the reader mode: "TabletOptimized" or "PDF"; null when it has
     * none.
     */
    public static ContentPackagePublication mainPublicationForContentPackage(int contentPackageId, TWDownloadHelper.DownloadMode mode, Context context) {
        // Every mode other than DownloadModePDF, null included, selects the TabletOptimized
        // format.
        String titleFormat = mode == TWDownloadHelper.DownloadMode.DownloadModePDF ? TITLE_FORMAT_PDF : TITLE_FORMAT_TABLET_OPTIMIZED;
        TWApplication application = (TWApplication) context.getApplicationContext();
        // Filters on both package id and title format. limit(1) has no ordering, so when several
        // rows match, which one is returned is not fixed.
        List<ContentPackagePublication> publications = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq((long) contentPackageId),
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(titleFormat))
                .limit(1)
                .list();
        return publications.isEmpty() ? null : publications.get(0);
    }

    /**
     * The date as "dd/MM/yyyy", or with longFormat as e.g. "Monday 3 March 2014"; an empty string
     * for no date.
     */
    public static String getFormattedPubicationDate(Context context, Date date, boolean longFormat) {
        // context is not used; the locale comes from Locale.getDefault.
        return getFormattedPubicationDateWithPattern(date, longFormat ? LONG_DATE_PATTERN : SHORT_DATE_PATTERN);
    }

    /**
     * The date in a SimpleDateFormat pattern; an empty string for no date (the placeholder
     * package has none).
     */
    public static String getFormattedPubicationDateWithPattern(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new SimpleDateFormat is made on each call because that class is not thread-safe to
        // share. Example: 3 March 2014 with the short pattern gives "03/03/2014".
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * <files>/html5to/<cpId>/teaserlist.json, beside the edition's HTML, so archiving removes it.
     */
    public static File teaserListFileForContentPackageId(int contentPackageId, Context context) {
        // Depends on TWDownloadFileManager's per-package folder; if that layout changes, this file
        // moves with it.
        return new File(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, contentPackageId), "teaserlist.json");
    }

    /**
     * <files>/unzip/<cpId>, or <files>/unzip_night/<cpId> for the night edition.
     */
    public static File unzipFilePathForContentPackageID(int contentPackageId, Context context, boolean nightEdition) {
        return new File(new File(context.getFilesDir(), nightEdition ? "unzip_night" : "unzip"), String.valueOf(contentPackageId));
    }

    /**
     * The html folder inside the unzip folder.
     */
    public static File unzipHTMLFilePathForContentPackageID(int contentPackageId, Context context, boolean nightEdition) {
        // Example: id 42, day edition, gives <files>/unzip/42/html.
        return new File(unzipFilePathForContentPackageID(contentPackageId, context, nightEdition), "html");
    }

    /**
     * <files>/advertise/<cpId>
     */
    public static File advertiseFilePathForContentPackageID(int contentPackageId, Context context) {
        // Example: id 42 gives <files>/advertise/42, beside the splash.jpg from
        // FileLocationHelper.
        return new File(new File(context.getFilesDir(), "advertise"), String.valueOf(contentPackageId));
    }
}
