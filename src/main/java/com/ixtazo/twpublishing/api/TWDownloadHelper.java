/*
 * Downloads one edition in one of two forms and records it in the database. startDownload runs on
 * the main thread: it marks the application as downloading, runs downloadTabletOptimizedPackage or
 * downloadPdfPublication in an AsyncTask, and turns byte or file progress into whole percents and
 * the outcome into listener calls. Both paths first fetch and store the edition's publication
 * list, then the files, and set the publication's and the edition's downloaded flags only at the
 * end. A failed run therefore leaves the edition not downloaded, and it can simply be repeated.
 * The static methods use TWApplication's shared DaoSession and are also called from other
 * background work, such as the live-news check.
 */
package com.ixtazo.twpublishing.api;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Downloads one content package at a time; there is one instance per application.
 */
public class TWDownloadHelper {
    private static final String TAG = "TWDownloadHelper";
    /**
     * Created on the first getInstance call and kept for the life of the process; it holds only
     * the application context.
     */
    private static TWDownloadHelper sInstance;

    private final Context mContext;
    /**
     * A single listener for the whole app. Setting a new one replaces the old, and events of a
     * running download go to whichever listener is set when they arrive.
     */
    private onDownloadHelperListener<?> listener;
    /**
     * Read once when a download starts, so changing it during a download does not change that
     * download's form.
     */
    private boolean mDownloadNightEdition;

    /**
     * The reader formats. The ordinal is stored as the preferred reader, so the order is fixed.
     */
    public enum DownloadMode {
        DownloadModePDF, DownloadModeTabletOptimized
    }

    private TWDownloadHelper(Context context) {
        // The application context, which startDownload casts to TWApplication.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized, so two threads calling at the same moment still share one instance.
     */
    public static synchronized TWDownloadHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TWDownloadHelper(context);
        }
        return sInstance;
    }

    public void setOnDownloadHelperListener(onDownloadHelperListener<?> listener) {
        this.listener = listener;
    }

    public void setDownloadNightEdition(boolean downloadNightEdition) {
        mDownloadNightEdition = downloadNightEdition;
    }

    /**
     * Downloads the edition in the background: its tablet-optimized package when the night
     * edition is asked for, else its replica (PDF) publication. The listener is called on the
     * main thread.
     */
    public void startDownload(final ContentPackage contentPackage) {
        // Copied into a final local so the task uses this call's value, whatever is set later.
        final boolean tabletOptimized = mDownloadNightEdition;
        final TWApplication application = (TWApplication) mContext;
        // Set before the task starts and cleared in onPostExecute on both success and failure.
        application.setDownloading(true, contentPackage.getContentPackageID());
        new AsyncTask<Void, Float, TWApiException>() {
            @Override
            protected TWApiException doInBackground(Void... params) {
                // Zero at once, so the listener can show the bar before the first byte arrives.
                publishProgress(0f);
                TWUtils.OnProgressListener progress = new TWUtils.OnProgressListener() {
                    private int mPercent;

                    @Override
                    public void onProgress(long done, long total) {
                        // Each whole percent below 100 once; 100 follows when the edition is stored.
                        int percent = (int) (done * 100 / total);
                        // Example: 3 MB of 10 MB gives 30, published once; later calls that still
                        // give 30 are skipped. 100 at the last byte is held back until the edition
                        // is stored. done * 100 is computed in long, so large files do not
                        // overflow.
                        if (percent > mPercent && percent < 100) {
                            mPercent = percent;
                            publishProgress((float) percent);
                        }
                    }
                };
                try {
                    if (tabletOptimized) {
                        // Called directly on this background thread; both methods block until the
                        // edition is stored or an exception is thrown.
                        downloadTabletOptimizedPackage(mContext, contentPackage, progress);
                    } else {
                        downloadPdfPublication(mContext, contentPackage, progress);
                    }
                } catch (TWApiException e) {
                    return e;
                }
                // Reached only on success, so 100 means "stored", not just "received".
                publishProgress(100f);
                return null;
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                if (listener != null) {
                    // count is 0 below 100 and 1 at 100, since one download is one part.
                    listener.onDownloadProgress(values[0], values[0] < 100 ? 0 : 1);
                }
            }

            @Override
            protected void onPostExecute(TWApiException exception) {
                // Cleared first, so the flag is already off when the listener reacts.
                application.setDownloading(false, 0);
                if (exception != null) {
                    Log.e(TAG, "download of " + contentPackage.getContentPackageID() + " failed: " + exception.getMessage());
                    if (listener != null) {
                        listener.onDownloadFailed(exception);
                    }
                    return;
                }
                // Runs only after success, so a failed download never uses up a free download.
                useFreeDownload(contentPackage);
                if (listener != null) {
                    if (tabletOptimized) {
                        listener.onToDownloadComplete();
                    } else {
                        listener.onPdfDownloadComplete();
                    }
                    listener.onDownloadCompleted();
                }
            }
        }.execute();
    }

    /**
     * The server counts a paid edition downloaded without a login against the free downloads;
     * the stored count (shown on the cover) follows it.
     */
    private void useFreeDownload(ContentPackage contentPackage) {
        // Example: 3 stored, a paid edition and no login give 2; at 0 the count stays 0 and never
        // goes negative.
        int freeDownloads = TWPreferencesHelper.getIntvalue(mContext, "UD_NUMBER_FREE_DOWNLOADS");
        if (ArchiveHelper.PAYMENT_SUBSCRIPTION.equalsIgnoreCase(contentPackage.getContentPackageStatus())
                && !TWLoginHelper.isLoggedIn(mContext) && freeDownloads > 0) {
            TWPreferencesHelper.saveIntValue(mContext, freeDownloads - 1, "UD_NUMBER_FREE_DOWNLOADS");
        }
    }

    /**
     * Downloads the edition's tablet-optimized publication on the calling (background) thread: its
     * publication rows are stored, its HTML package is unpacked into
     * getHtml5TODirectoryForContentPackageId and the edition is marked downloaded. A refusal or a
     * broken download throws a TWApiException with the server's message. progress, when not null,
     * hears the bytes of the package file received so far.
     */
    public static void downloadTabletOptimizedPackage(Context context, ContentPackage contentPackage, TWUtils.OnProgressListener progress) throws TWApiException {
        // Both static paths reach the shared session through the application context, so any
        // context of the app will do.
        DaoSession daoSession = ((TWApplication) context.getApplicationContext()).daoSession;
        int cpId = (int) contentPackage.getContentPackageID();
        File directory = TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(context, cpId);
        // The zip sits beside the unpack directory and is named by id, e.g. 42.zip; the finally
        // below deletes it.
        File zip = new File(directory.getParentFile(), cpId + ".zip");
        try {
            // Publication rows come first: a refusal fails here before any bytes are downloaded,
            // and the returned row is the one marked downloaded later.
            ContentPackagePublication publication = storePublications(context, contentPackage, ContentPackageHelper.TITLE_FORMAT_TABLET_OPTIMIZED);
            // Example path: GetPackageFile/42/12/345 for package 42, user 12 and session 345.
            new TWApiClient(context).downloadToFile(TWApiClient.getDataServiceUrl(context) + "GetPackageFile/" + cpId + "/" + TWApiClient.sessionIds(context), zip, progress);
            unzip(zip, directory);
            // Set only after unzipping, so an exception earlier leaves both flags false.
            publication.setDownloaded(true);
            daoSession.getContentPackagePublicationDao().update(publication);
        } finally {
            // Deleted after both success and failure, so a partial zip is never left behind.
            zip.delete();
        }
        // After the finally, so it is reached only when nothing threw.
        contentPackage.setContentPackageDownloaded(true);
        daoSession.getContentPackageDao().update(contentPackage);
    }

    /**
     * Downloads the edition's replica (PDF) publication on the calling (background) thread: its
     * pages, articles and content items with their files. progress, when not null, hears the
     * files stored so far.
     */
    public static void downloadPdfPublication(Context context, ContentPackage contentPackage, TWUtils.OnProgressListener progress) throws TWApiException {
        final DaoSession daoSession = ((TWApplication) context.getApplicationContext()).daoSession;
        TWApiClient client = new TWApiClient(context);
        String base = TWApiClient.getDataServiceUrl(context);
        try {
            ContentPackagePublication pdf = storePublications(context, contentPackage, ContentPackageHelper.TITLE_FORMAT_PDF);
            int publicationId = (int) pdf.getPublicationID();
            // One answer holds the pages, the Contents with their items and the PageContentItems.
            // It is read twice: here for the files and in storePublicationData for the rows.
            JSONObject data = client.execute(base + "GetPublicationData/" + publicationId + "/" + TWApiClient.sessionIds(context), JSONObject.class);
            // The files come first, so a failed download stores no rows that a retry would repeat.
            Map<String, File> files = new LinkedHashMap<String, File>();
            // The files map is keyed by URL in a LinkedHashMap: downloads run in insertion order
            // (page images first), and a URL listed twice is fetched once.
            JSONArray pages = data.getJSONArray("Pages");
            for (int i = 0; i < pages.length(); i++) {
                int pageId = pages.getJSONObject(i).getInt("PublicationPageId");
                // One large image per page, stored where PublicationPageHelper looks for it.
                files.put(base + "GetPageImage/" + pageId + "/large", PublicationPageHelper.previewFilePathForPublicationPageID(publicationId, pageId, context));
            }
            JSONArray contents = data.getJSONArray("Contents");
            for (int i = 0; i < contents.length(); i++) {
                JSONArray items = contents.getJSONObject(i).getJSONArray("Items");
                for (int j = 0; j < items.length(); j++) {
                    // Only image items have a file; other items are stored only as rows.
                    if ("ContentItemImage".equals(items.getJSONObject(j).getString("ContentType"))) {
                        int itemId = items.getJSONObject(j).getInt("ContentItemId");
                        files.put(base + "GetContentItemImage/" + itemId, ContentHelper.filePathForContentItemId(publicationId, itemId, context));
                    }
                }
            }
            int stored = 0;
            for (Map.Entry<String, File> download : files.entrySet()) {
                client.downloadToFile(download.getKey(), download.getValue());
                if (progress != null) {
                    // Progress counts files. Example: after 5 of 20 files the listener computes 25
                    // percent; with no files it is never called.
                    progress.onProgress(++stored, files.size());
                }
            }
            // Rows are written only after every file is on disk.
            storePublicationData(daoSession, publicationId, data);
            pdf.setDownloaded(true);
            daoSession.getContentPackagePublicationDao().update(pdf);
        } catch (JSONException e) {
            // Missing or malformed fields in the answer become a TWApiException, so callers handle
            // a single exception type.
            throw new TWApiException(e.getMessage());
        }
        contentPackage.setContentPackageDownloaded(true);
        daoSession.getContentPackageDao().update(contentPackage);
    }

    /**
     * Stores the edition's publication rows from GetPublications (a refusal throws); rows already
     * stored keep their downloaded flag. Returns the row of the given format.
     */
    private static ContentPackagePublication storePublications(Context context, ContentPackage contentPackage, String format) throws TWApiException {
        ContentPackagePublicationDao publicationDao = ((TWApplication) context.getApplicationContext()).daoSession.getContentPackagePublicationDao();
        long cpId = contentPackage.getContentPackageID();
        ContentPackagePublication wanted = null;
        try {
            JSONArray publications = new TWApiClient(context).execute(TWApiClient.getDataServiceUrl(context) + "GetPublications/" + cpId + "/" + TWApiClient.sessionIds(context),
                    JSONObject.class).getJSONArray("Publications");
            for (int i = 0; i < publications.length(); i++) {
                JSONObject json = publications.getJSONObject(i);
                // Looked up by server id; a row found here is used as stored, so its name and
                // format are not refreshed either.
                ContentPackagePublication publication = publicationDao.load(json.getLong("PublicationId"));
                if (publication == null) {
                    publication = new ContentPackagePublication(json.getLong("PublicationId"), cpId, json.getString("PublicationName"),
                            json.getString("PublicationTitleFormat"), false);
                    publicationDao.insert(publication);
                }
                // If several rows share the format, the last one listed wins.
                if (format.equals(publication.getPublicationTitleFormat())) {
                    wanted = publication;
                }
            }
        } catch (JSONException e) {
            throw new TWApiException(e.getMessage());
        }
        if (wanted == null) {
            // Missing the wanted format is an error even when other rows were stored; those rows
            // stay stored.
            throw new TWApiException("no " + format + " publication for " + cpId);
        }
        return wanted;
    }

    /**
     * Stores the pages with their article rectangles, the articles with their items, and the page
     * content items with their item mappings, in one transaction.
     */
    private static void storePublicationData(DaoSession daoSession, long publicationId, JSONObject data) throws JSONException {
        SQLiteDatabase db = daoSession.getDatabase();
        // One transaction: either all rows are committed or none. A JSONException midway skips
        // setTransactionSuccessful, so endTransaction rolls back.
        db.beginTransaction();
        try {
            JSONArray pages = data.getJSONArray("Pages");
            for (int i = 0; i < pages.length(); i++) {
                JSONObject page = pages.getJSONObject(i);
                long pageId = page.getLong("PublicationPageId");
                // insertOrReplace on the server id, so a repeated download rewrites the page row
                // rather than failing on the key.
                daoSession.getPublicationPageDao().insertOrReplace(new PublicationPage(pageId, publicationId, page.getInt("PageNumber"), page.getString("Category")));
                JSONArray articles = page.getJSONArray("Articles");
                for (int j = 0; j < articles.length(); j++) {
                    JSONObject article = articles.getJSONObject(j);
                    // Article rectangles get a local id (null) and are inserted, not replaced.
                    daoSession.getPublicationPageContentDao().insert(new PublicationPageContent(null, article.getInt("ContentId"), publicationId, pageId,
                            article.getDouble("StartX"), article.getDouble("StartY"), article.getDouble("Width"), article.getDouble("Height")));
                }
            }
            JSONArray contents = data.getJSONArray("Contents");
            for (int i = 0; i < contents.length(); i++) {
                JSONObject content = contents.getJSONObject(i);
                daoSession.getContentDao().insertOrReplace(new Content(content.getLong("ContentId"), publicationId, content.getString("Title")));
                JSONArray items = content.getJSONArray("Items");
                for (int j = 0; j < items.length(); j++) {
                    JSONObject item = items.getJSONObject(j);
                    // The item row takes its contentID from the enclosing content, not from the
                    // item's own JSON.
                    daoSession.getContentItemDao().insertOrReplace(new ContentItem(item.getLong("ContentItemId"), content.getInt("ContentId"),
                            item.getString("ContentType"), item.getString("Text"), item.getString("FileName")));
                }
            }
            JSONArray pageItems = data.getJSONArray("PageContentItems");
            for (int i = 0; i < pageItems.length(); i++) {
                JSONObject pageItem = pageItems.getJSONObject(i);
                long pageItemId = pageItem.getLong("PublicationPageContentItemId");
                daoSession.getPublicationPageContentItemDao().insertOrReplace(new PublicationPageContentItem(pageItemId, pageItem.getLong("ContentId"), publicationId));
                JSONArray itemIds = pageItem.getJSONArray("ContentItemIds");
                for (int j = 0; j < itemIds.length(); j++) {
                    // Each mapping links one content item to the page content item, with a local
                    // id (null).
                    daoSession.getContentItemMappingDao().insert(new ContentItemMapping(null, itemIds.getLong(j), pageItemId, publicationId));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void unzip(File zip, File directory) throws TWApiException {
        try {
            ZipFile zipFile = new ZipFile(zip);
            try {
                for (ZipEntry entry : Collections.list(zipFile.entries())) {
                    // Each file entry is written under directory by its entry name.
                    File file = new File(directory, entry.getName());
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // A zip need not list its directory entries, so every file creates its own
                    // parent folders; this is why directory entries are skipped.
                    file.getParentFile().mkdirs();
                    TWUtils.copyStream(zipFile.getInputStream(entry), new FileOutputStream(file));
                }
            } finally {
                // Closed in finally, even when copying an entry throws.
                zipFile.close();
            }
        } catch (IOException e) {
            throw new TWApiException(e.getMessage());
        }
    }

    /**
     * Keeps its owner only weakly, so a listener held by the helper does not keep a finished
     * activity alive.
     */
    public static abstract class onDownloadHelperListener<T extends Activity> {
        /**
         * The owner can become null at any time once the activity is collected, so callbacks check
         * getOwner() before using it.
         */
        private final WeakReference<T> mOwner;

        public onDownloadHelperListener(T owner) {
            mOwner = new WeakReference<T>(owner);
        }

        /**
         * The owner, or null once it has been collected.
         */
        public T getOwner() {
            return mOwner.get();
        }

        /**
         * progress in percent; count: the parts (package or publication) finished so far.
         */
        public abstract void onDownloadProgress(float progress, int count);

        /**
         * e may be null.
         */
        public abstract void onDownloadFailed(TWApiException e);

        public abstract void onDownloadCompleted();

        /**
         * Each successful download calls exactly one of onToDownloadComplete and
         * onPdfDownloadComplete, followed by onDownloadCompleted.
         */
        public abstract void onToDownloadComplete();

        public abstract void onPdfDownloadComplete();

    }
}
