/*
 * Wraps one list download in an AsyncTask: the parser fetches and stores the packages on a
 * background thread, and the result comes back on the main thread as a success or an exception.
 * Without an argument the token saved in preferences is used. Each call starts its own task, so
 * calls may overlap; the listener is read when each task ends.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.parser.TWContentPackageDownloaderParser;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

/**
 * Downloads the list of content packages of a download token in the background, stores it through
 * TWContentPackageDownloaderParser and reports back on the main thread.
 */
public class TWContentPackageDownloaderHelper {
    private static final String TAG = "TWContentPackageDownloaderHelper";
    private final Context mContext;
    private onContentPackageDownloaderHelperListener listener;

    public TWContentPackageDownloaderHelper(Context context) {
        mContext = context;
    }

    public void setOnContentPackageDownloaderHelperListener(onContentPackageDownloaderHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads the list of the current download token.
     */
    public void downloadContentPackageList() {
        downloadContentPackageList(TWPreferencesHelper.getDownloadToken(mContext));
    }

    public void downloadContentPackageList(String downloadToken) {
        new DownloadListTask().execute(downloadToken);
    }

    private class DownloadListTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Carries the exception from the background thread to onPostExecute; each call has its own
         * task, so it is never shared.
         */
        private TWApiException mException;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The parser's boolean passes through: false without an exception still ends in
                // onApiException.
                return new TWContentPackageDownloaderParser(mContext).downloadContentpackageList(params[0]);
            } catch (TWApiException e) {
                mException = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // With no listener the list is still stored; only the report is dropped.
            if (listener == null) {
                return;
            }
            if (result) {
                listener.onContentPackageListFinished();
            } else {
                Log.e(TAG, "content package list failed");
                // A false result with no exception gets a generic message, so the listener never
                // receives null.
                listener.onApiException(mException != null ? mException : new TWApiException("content package list failed"));
            }
        }
    }

    public static abstract class onContentPackageDownloaderHelperListener {

        public abstract void onContentPackageListFinished();

        public abstract void onApiException(TWApiException e);

    }
}
