/*
 * Fetches a page's large and small images from the data service on a background task and writes
 * them to the content package's cover and small cover paths. doInBackground hands any failure to
 * onPostExecute as its return value, and null means both files were written. onPostExecute always
 * logs a failure, then tells the listener, if one is set by then, of success or the exception.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

/**
 * Downloads the cover thumbnail of a content package in the background: the large page image as
 * the cover and the small one for the archive grid.
 */
public class TWImageDownloadHelper {
    private static final String TAG = "TWImageDownloadHelper";
    private final Context mContext;
    private onImageDownloadHelperListener listener;

    public TWImageDownloadHelper(Context context) {
        mContext = context;
    }

    public void setOnDownloadHelperParserListener(onImageDownloadHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Works with or without a listener.
     */
    public void downloadCoverThumbnail(final int thumbnailPublicationPageId, final int contentPackageId) {
        new AsyncTask<Void, Void, TWApiException>() {
            @Override
            protected TWApiException doInBackground(Void... params) {
                TWApiClient client = new TWApiClient(mContext);
                // For page 42 this gives the data service URL plus "GetPageImage/42/", and "large"
                // or "small" is appended to that.
                String url = TWApiClient.getDataServiceUrl(mContext) + "GetPageImage/" + thumbnailPublicationPageId + "/";
                try {
                    client.downloadToFile(url + "large", TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackageId, mContext));
                    // This line is not reached when the large download throws, so a failed large
                    // image also leaves the small one unfetched.
                    client.downloadToFile(url + "small", TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID(contentPackageId, mContext));
                } catch (TWApiException e) {
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(TWApiException exception) {
                if (exception != null) {
                    Log.e(TAG, "cover of " + contentPackageId + " failed: " + exception.getMessage());
                }
                // The listener is read here, after the download, so a listener set after the call
                // started is still told.
                if (listener == null) {
                    return;
                }
                if (exception == null) {
                    listener.onImageDownloaded();
                } else {
                    listener.onImageDownloadFailed(exception);
                }
            }
        }.execute();
    }

    /**
     * Both callbacks run on the main thread, from onPostExecute.
     */
    public static abstract class onImageDownloadHelperListener {

        public abstract void onImageDownloaded();

        public abstract void onImageDownloadFailed(TWApiException e);

    }
}
