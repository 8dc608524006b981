/*
 * Runs the live-news check as two chained AsyncTasks. ListTask refreshes the live-news list in the
 * background and picks the newest edition if it is not downloaded yet. Its onPostExecute archives
 * the downloaded live-news editions on the main thread and starts DownloadTask, which fetches the
 * teaser list, its images and the tablet-optimized package. Every path ends in exactly one
 * listener call: no network, a list failure, nothing new, or a download that succeeded or failed.
 * The listener is read when the check ends, so it only has to be set by then.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.parser.TWContentPackageDownloaderParser;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserPage;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;

/**
 * Checks the live-news edition in the background and reports to its listener when the check ends.
 */
public class FTLiveNewsUpdateHelper {
    private static final String TAG = "FTLiveNewsUpdateHelper";
    /**
     * Used from both background tasks for network, file and database work; whatever context is
     * passed is held until the chain ends.
     */
    private final Context mContext;
    private onLiveNewsUpdateHelperListener listener;

    public FTLiveNewsUpdateHelper(Context context) {
        mContext = context;
    }

    public void setOnLiveNewsUpdateHelperListener(onLiveNewsUpdateHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the live-news edition list; when its newest edition is not downloaded, archives the
     * downloaded live-news editions and downloads the newest one's teaser list, thumbnails and
     * HTML. The listener hears of the end on the main thread, whether the check worked or not.
     */
    public void checkLatestLiveNews() {
        // With no network no task starts and the listener is told at once, on the caller's thread.
        if (!TWUtils.haveNetworkConnection(mContext)) {
            Log.d(TAG, "no network");
            finished();
            return;
        }
        new ListTask().execute();
    }

    private void finished() {
        if (listener != null) {
            listener.onLiveNewsCheckFinished();
        }
    }

    /**
     * Gives the newest live-news edition when it still has to be downloaded, else null.
     */
    private class ListTask extends AsyncTask<Void, Void, ContentPackage> {

        @Override
        protected ContentPackage doInBackground(Void... params) {
            try {
                new TWContentPackageDownloaderParser(mContext).downloadLiveNewsContentpackageList();
            } catch (TWApiException e) {
                Log.e(TAG, "live-news list failed: " + e.getMessage());
                return null;
            }
            // Read after the list download, so the newest edition reflects the fresh list.
            ContentPackage liveNews = ContentPackageHelper.latestLiveNewsContentPackage(mContext);
            // Null covers both "nothing stored" and "newest already downloaded", so onPostExecute
            // treats them alike.
            return liveNews != null && !liveNews.getContentPackageDownloaded() ? liveNews : null;
        }

        @Override
        protected void onPostExecute(ContentPackage liveNews) {
            if (liveNews == null) {
                finished();
                return;
            }
            // Archiving runs before the download starts, so the new edition is not among the
            // downloaded ones it archives.
            new ArchiveHelper(mContext).archiveLiveNewsContentPackages();
            new DownloadTask().execute(liveNews);
        }
    }

    private class DownloadTask extends AsyncTask<ContentPackage, Void, Void> {

        @Override
        protected Void doInBackground(ContentPackage... params) {
            // The int form is what the file helpers and the server paths below take.
            int cpId = (int) params[0].getContentPackageID();
            String base = TWApiClient.getDataServiceUrl(mContext);
            TWApiClient client = new TWApiClient(mContext);
            File teaserListFile = ContentPackageHelper.teaserListFileForContentPackageId(cpId, mContext);
            try {
                // The teaser list is written to disk first and then parsed from that file, so the
                // parsed data and the stored file are the same.
                client.downloadToFile(base + "GetTeaserList/" + cpId, teaserListFile);
                TeaserList teaserList = new Gson().fromJson(TWUtils.contentsFromFile(teaserListFile), TeaserList.class);
                // One image request per teaser page. Any failure skips the rest and the package
                // download, so the edition stays not downloaded and the next check tries it again.
                for (TeaserPage page : teaserList.getTeaserPages()) {
                    client.downloadToFile(base + "GetTeaserImage/" + page.getArticleImageID(),
                            TWDownloadFileManager.getTeaserListThumbnailPathWithID(page.getArticleImageID(), mContext));
                }
                // Last, as it marks the edition downloaded.
                TWDownloadHelper.downloadTabletOptimizedPackage(mContext, params[0], null);
            } catch (TWApiException e) {
                Log.e(TAG, "live-news download failed: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs whether or not the download threw, because doInBackground catches the
            // exception.
            finished();
        }
    }

    public static abstract class onLiveNewsUpdateHelperListener {

        public abstract void onLiveNewsCheckFinished();

    }
}
