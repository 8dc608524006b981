/*
 * Selects downloaded content packages by one of several rules and hands them to a background
 * AsyncTask that deletes their files and database rows. The rules are a single package, the
 * live-news download token, the archive preference, tablet-optimized publications, or everything
 * downloaded. Each public method fills contentPackagesToDelete from a greenDAO query or an
 * argument, then starts DeleteNewspapersTask or DeleteTabletOptimizedPublicationsTask;
 * onPostExecute resets the field and notifies the onArchiveHelperListener. The preference flag
 * "upgrade_to_102" is set once a run finds nothing to delete or a newspaper delete succeeds. While
 * that flag is unset, app id "ds" archives every package.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Removes downloaded content packages from disk and from the database. Every public entry point
 * puts its batch in contentPackagesToDelete, and the delete task it starts takes that batch (and
 * mIsAutoArchiving) when it is made, so a later call does not change the batch of a queued task.
 */
public class ArchiveHelper {
    private static final String TAG = "ArchiveHelper";
    private final Context mContext;
    /**
     * The batch most recently chosen by an entry point; each task's onPostExecute replaces it with
     * an empty list.
     */
    private List<ContentPackage> contentPackagesToDelete;
    /**
     * Optional, and every notification path checks it for null, so deletions still run without one
     * but nobody is told.
     */
    private onArchiveHelperListener listener;

    /**
     * True only for archiveContentPackages. It stops DeleteNewspapersTask.onPostExecute from
     * calling the listener, because that method already calls it before the task starts.
     */
    private boolean mIsAutoArchiving;

    public static final String PAYMENT_FREE = "Free";
    public static final String PAYMENT_SUBSCRIPTION = "Subscription";

    /**
     * The context supplies preferences, file paths and, through getApplicationContext, the
     * TWApplication that owns the daoSession.
     */
    public ArchiveHelper(Context context) {
        mContext = context;
    }

    public void setOnArchiveHelperListener(onArchiveHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Deletes one package in the background, and a null argument does nothing. onArchived fires
     * once the package is deleted.
     */
    public void archiveContentPackage(ContentPackage contentpackage) {
        if (contentpackage != null) {
            // Cleared so that the task built below notifies the listener when it finishes.
            mIsAutoArchiving = false;
            contentPackagesToDelete = new ArrayList<>();
            contentPackagesToDelete.add(contentpackage);
            if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
                DeleteNewspapersTask deletetask = new DeleteNewspapersTask();
                deletetask.execute((Void) null);
            }

        }
    }

    /**
     * Deletes every downloaded package that carries the live-news download token. With a listener
     * set, the rows are first marked not downloaded and onArchived is called before the task
     * starts; since mIsAutoArchiving is false, the task calls onArchived again after the files are
     * gone.
     */
    public void archiveLiveNewsContentPackages() {
        mIsAutoArchiving = false;
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true), ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getLiveNewsDownloadToken(mContext))).list();

        if (listener != null) {
            for (ContentPackage cp : contentPackagesToDelete) {
                cp.setContentPackageDownloaded(false);
                contentPackageDao.update(cp);
            }
            listener.onArchived();
        }


        // An empty result counts as a finished run, so the upgrade flag is set at once; otherwise
        // the task sets it, but only on success.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            DeleteNewspapersTask deletetask = new DeleteNewspapersTask();
            deletetask.execute((Void) null);
        } else {
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {
                TWPreferencesHelper.saveBooleanValue(mContext, true, "upgrade_to_102");
            }

        }
    }


    /**
     * Archives the downloaded content packages that fall outside the archive setting.
     */
    public void archiveContentPackages() {

        mIsAutoArchiving = true;

        // Holds either a number of days or a number of packages to keep, depending on
        // hasArchiveInDays below.
        int archiveContentpackages = TWPreferencesHelper.getArchiveIntValue(mContext, "pref_archive");
        // The flag is only set after a run deletes successfully or finds nothing, so "ds" keeps
        // archiving everything until then.
        if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102") && TWAppManager.getAppId(mContext).equals("ds")) {
            archiveContentpackages = 0; //Keep no content packages, so all existing content packages are deleted.
        }

        Log.e(TAG, "archiveContentpackages " + archiveContentpackages);

        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();


        // Days mode only looks at the current download token, while count mode below covers every
        // stored token.
        if (TWAppManager.hasArchiveInDays(mContext)) {//Archive setting in number of days
            Calendar cal = Calendar.getInstance();
            Date date = new Date();
            cal.setTime(date);
            // Moves the calendar back by the setting in days; with a setting of 7, the cutoff is
            // seven days before now, and packages published on or before it are chosen.
            cal.add(Calendar.DAY_OF_WEEK, -archiveContentpackages);
            Date d = cal.getTime();

            contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true), ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext)), ContentPackageDao.Properties.ContentPackagePublicationDate.le(d)).list();
        } else {
            // Count mode: each download token is handled on its own, so each keeps its own set of
            // packages as chosen by ContentPackageHelper.
            contentPackagesToDelete = new ArrayList<>();
            ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(mContext);
            for (String token : downloadTokens) {
                contentPackagesToDelete.addAll(getContentPackagesToDeleteForDownloadToken(token, archiveContentpackages));
            }

        }

        // The rows are marked not downloaded before onArchived, so a list refreshed in the
        // callback no longer shows them even though their files are still being deleted.
        if (listener != null) {
            for (ContentPackage cp : contentPackagesToDelete) {
                Log.e(TAG, "cp to delete " + cp.getContentPackagePublicationDate());
                cp.setContentPackageDownloaded(false);
                contentPackageDao.update(cp);
            }
            listener.onArchived();
        }
        // Same rule as in the live-news path: nothing to delete sets the upgrade flag here,
        // otherwise the task sets it on success.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            DeleteNewspapersTask deletetask = new DeleteNewspapersTask();
            deletetask.execute((Void) null);
        } else {
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {
                TWPreferencesHelper.saveBooleanValue(mContext, true, "upgrade_to_102");
            }

        }
    }

    /**
     * Removes the files of every downloaded package of the current download token, then every
     * tablet-optimized publication row, and leaves the content package rows and their downloaded
     * flag untouched. With nothing to delete, the listener is told at once; otherwise the task
     * tells it.
     */
    public void archiveTabletOptimizedPublications() {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true), ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext))).list();
        Log.d(TAG, "contentPackagesToDelete  " + contentPackagesToDelete);

        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            DeleteTabletOptimizedPublicationsTask deleteTabletOptimizedPublicationsTask = new DeleteTabletOptimizedPublicationsTask();
            deleteTabletOptimizedPublicationsTask.execute((Void) null);
        } else if (listener != null) {
            listener.onArchived();
        }
    }

    /**
     * Deletes every downloaded package, whatever its download token. The listener is told once:
     * right away when nothing is downloaded, or else from the task's onPostExecute.
     */
    public void deleteAllDownloadedPublications() {
        mIsAutoArchiving = false;
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        contentPackagesToDelete = contentPackageDao.queryBuilder().where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true)).list();

        Log.d(TAG, "contentPackagesToDelete  " + contentPackagesToDelete);

        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            DeleteNewspapersTask deletetask = new DeleteNewspapersTask();
            deletetask.execute((Void) null);
        } else if (listener != null) {
            listener.onArchived();
        }
    }

    /**
     * Returns the downloaded packages of one token that ContentPackageHelper does not list as ones
     * to keep. It copies all the packages, then removes each one whose ID matches a kept package
     * or whose downloaded flag is false. For example, five packages with two kept and one of the
     * other three not downloaded leave two to delete.
     */
    private ArrayList<ContentPackage> getContentPackagesToDeleteForDownloadToken(String downloadToken, int archiveContentPackages) {
        List<ContentPackage> allContentpackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(mContext, downloadToken);
        List<ContentPackage> contentPackagesToKeep = ContentPackageHelper.getAllContentPackagesToKeepForDownloadToken(mContext, downloadToken, archiveContentPackages);


        // The size is read before any removal, but the loop indexes allContentpackages, which is
        // never changed, so every index stays valid.
        int totalNumberOfContentpackages = allContentpackages.size();
        ArrayList<ContentPackage> contentPackagesToDelete = new ArrayList<>();
        contentPackagesToDelete.addAll(allContentpackages);

        for (int i = 0; i < totalNumberOfContentpackages; i++) {

            ContentPackage cpToLoop = allContentpackages.get(i);

            for (int j = 0; j < contentPackagesToKeep.size(); j++) {
                ContentPackage cpToKeep = contentPackagesToKeep.get(j);
                if (cpToKeep.getContentPackageID() == cpToLoop.getContentPackageID()) {
                    // The copy holds the same objects as allContentpackages, so removing cpToLoop
                    // always finds it; a second match against the keep list leaves nothing more to
                    // remove.
                    contentPackagesToDelete.remove(cpToLoop);
                }
            }
            //If the package is not downlaoded, remove from list aswell
            if (!cpToLoop.getContentPackageDownloaded()) {
                contentPackagesToDelete.remove(cpToLoop);
            }
        }

        Log.e(TAG, "contentPackagesToDelete " + contentPackagesToDelete);
        return contentPackagesToDelete;
    }

    /**
     * Represents an asynchronous deletion of the tablet optimized publications
     */
    private class DeleteTabletOptimizedPublicationsTask extends AsyncTask<Object, Void, Boolean> {

        private final List<ContentPackage> mContentPackages = contentPackagesToDelete;

        @Override
        protected Boolean doInBackground(Object... params) {

            try {

                // Only files are removed per package; the database step after the loop runs once
                // for the whole batch.
                for (ContentPackage cp : mContentPackages) {

                    // The night-edition flag selects which unzip folders belong to the package.
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) cp.getContentPackageID();
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID(cpId, mContext, isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(cpId, mContext, isNightEdition);


                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    // The third folder is the HTML5 tablet-optimized directory for the same
                    // package ID.
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext, cpId));

                }
                final TWApplication application = (TWApplication) mContext.getApplicationContext();
                //Delete the tablet optimized publications from the database
                Runnable r = new Runnable() {
                    public void run() {

                        // Delete all Contentpackagepublications which are TabletOptimized
                        DeleteQuery<ContentPackagePublication> cpPublicationDeleteQuery = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                                .where(ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq(ContentPackageHelper.TITLE_FORMAT_TABLET_OPTIMIZED))
                                .buildDelete();
                        // Matches on title format rather than on the batch, so tablet-optimized
                        // publication rows of any package are removed.
                        cpPublicationDeleteQuery.executeDeleteWithoutDetachingEntities();

                        // Deattach
                        application.daoSession.clear();

                    }
                };
                // runInTx runs the delete and the clear in one transaction; clear drops cached
                // entities so later loads read the rows as they now stand.
                application.daoSession.runInTx(r);


            } catch (TWApiException e) {
                // A failure ends the loop, so packages after the failing one keep their files and
                // the database step is skipped; onPostExecute still notifies the listener because
                // it ignores the result.
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            } catch (SQLiteException e) {
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            }


            return true;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            // This runs on the main thread after the work and replaces the shared field, not this
            // task's own snapshot.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            if (listener != null) {
                listener.onArchived();
            }
        }

    }

    /**
     * Represents an asynchronous deletion of all archived content packages
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Holds the failure cause; SQLite errors are wrapped into a TWApiException before they are
         * stored.
         */
        TWApiException mException;
        private final List<ContentPackage> mContentPackages = contentPackagesToDelete;
        private final boolean mAutoArchiving = mIsAutoArchiving;

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "ArchiveHelper - onPreExceute");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            Log.e(TAG, "ArchiveHelper - doInBackground " + mContentPackages.size());
            try {

                // For each package the order is: publication folders and rows, then the package
                // folders, then its publication rows, then its downloaded flag.
                for (ContentPackage cp : mContentPackages) {

                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) cp.getContentPackageID();
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID(cpId, mContext, isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(cpId, mContext, isNightEdition);
                    File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID(cpId, mContext);


                    final TWApplication application = (TWApplication) mContext.getApplicationContext();

                    // Packages without publications go straight to removing the package folders
                    // and rows.
                    if (cp.getPublications() != null) {
                        for (final ContentPackagePublication publication : cp.getPublications()) {
                            File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), mContext);
                            TWUtils.deleteRecursive(publicationFilePath);

                            // Delete publication content.
                            final Runnable r = new Runnable() {
                                // Deletes the publication-keyed tables in turn: pages, page
                                // contents, page content items and item mappings. Content items
                                // are found through the Content rows' IDs, so they must go before
                                // Content itself; deleting Content first would leave them
                                // unreachable.
                                public void run() {

                                    // Delete the publications pages
                                    DeleteQuery<PublicationPage> pageDeleteQuery = application.daoSession.getPublicationPageDao().queryBuilder()
                                            .where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    pageDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Delete the pages articles
                                    DeleteQuery<PublicationPageContent> pageContentDeleteQuery = application.daoSession.getPublicationPageContentDao().queryBuilder()
                                            .where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    pageContentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Delete the pages article contentItemIDs
                                    DeleteQuery<PublicationPageContentItem> pageContentItemDeleteQuery = application.daoSession.getPublicationPageContentItemDao().queryBuilder()
                                            .where(PublicationPageContentItemDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    pageContentItemDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Delete all contentItemsMappings
                                    DeleteQuery<ContentItemMapping> contentItemMappingDeleteQuery = application.daoSession.getContentItemMappingDao().queryBuilder()
                                            .where(ContentItemMappingDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    contentItemMappingDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Delete the contentItems
                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder()
                                            .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .list();
                                    for (Content content : contentArray) {
                                        DeleteQuery<ContentItem> contentItemDeleteQuery = application.daoSession.getContentItemDao().queryBuilder()
                                                .where(ContentItemDao.Properties.ContentID.eq(content.getContentID()))
                                                .buildDelete();
                                        contentItemDeleteQuery.executeDeleteWithoutDetachingEntities();
                                    }

                                    // Delete the content
                                    DeleteQuery<Content> contentDeleteQuery = application.daoSession.getContentDao().queryBuilder()
                                            .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID()))
                                            .buildDelete();
                                    contentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();
                                    // The publication row is kept for now but marked not
                                    // downloaded; it is removed later by the ContentPackageID
                                    // delete after the package folders.
                                    publication.setDownloaded(false);
                                    publicationDao.update(publication);

                                    // Deattach
                                    application.daoSession.clear();

                                }
                            };

                            // Each publication is its own transaction, so a failure partway leaves
                            // the earlier publications already deleted.
                            application.daoSession.runInTx(r);

                        }
                    }

                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext, cpId));


                    // Removes every publication row of this package, including the ones just
                    // marked not downloaded.
                    DeleteQuery<ContentPackagePublication> cpPublicationDeleteQuery = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                            .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(cp.getContentPackageID()))
                            .buildDelete();
                    cpPublicationDeleteQuery.executeDeleteWithoutDetachingEntities();


                    // Set whether or not an entry point already cleared it, and written back
                    // through the package DAO.
                    cp.setContentPackageDownloaded(false);
                    application.daoSession.getContentPackageDao().update(cp);
                }

            } catch (TWApiException e) {

                mException = e;
                return false;
            } catch (SQLiteException e) {
                // SQLite failures are wrapped so that mException holds a single type.
                mException = new TWApiException(e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            Log.e(TAG, "ArchiveHelper - onPostExecute");
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            // A failed delete leaves the flag unset, so the next archive run tries again.
            if (success && !TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {
                TWPreferencesHelper.saveBooleanValue(mContext, true, "upgrade_to_102");
            }
            // Auto archiving has already notified the listener before the task started; every
            // other run is notified here, whether it succeeded or not.
            if (listener != null && !mAutoArchiving) {
                listener.onArchived();
            }
        }

    }

    /**
     * One callback, reached either from the thread that called an entry point or from a task's
     * onPostExecute on the main thread.
     */
    public static abstract class onArchiveHelperListener {

        public abstract void onArchived();


    }
}
