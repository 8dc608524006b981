/*
 * Walks the asset folder reader recursively on an AsyncTask and writes every file into the folder
 * that holds the default reader HTML file. copyDefaultReaderFromAssets starts the task. The
 * recursive copy sends each file through TWUtils.copyStream. The outcome comes back on the main
 * thread to whatever listener is set at that moment.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies the default reader from the assets in the background.
 */
public class TWAssetsCopier {
    private static final String TAG = "TWAssetsCopier";
    private final Context mContext;
    /**
     * Read only when the task finishes, not when it starts, so a listener set after
     * copyDefaultReaderFromAssets still hears the result; while null, a failure is only logged.
     */
    private onAssetsCopierListener listener;

    public TWAssetsCopier(Context context) {
        mContext = context;
    }

    public void setOnAssetsCopierListener(onAssetsCopierListener listener) {
        this.listener = listener;
    }

    /**
     * Copies assets/reader/ into the folder of TWDownloadFileManager.getDefaultReaderHtmlFile.
     */
    public void copyDefaultReaderFromAssets() {
        new AsyncTask<Void, Void, TWApiException>() {
            @Override
            protected TWApiException doInBackground(Void... params) {
                try {
                    copy("reader", TWDownloadFileManager.getDefaultReaderHtmlFile(mContext).getParentFile());
                    return null;
                } catch (IOException e) {
                    // Only the message of the IOException is kept. The first failing file stops
                    // the whole copy, and files already written stay on disk.
                    return new TWApiException(e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(TWApiException e) {
                if (e != null) {
                    Log.e(TAG, "reader copy failed: " + e.getMessage());
                }
                if (listener == null) {
                    return;
                }
                if (e == null) {
                    listener.onCompleted();
                } else {
                    listener.onApiException(e);
                }
            }
        }.execute();
    }

    /**
     * Copies the asset file or folder at assetPath to target.
     */
    private void copy(String assetPath, File target) throws IOException {
        // list gives no names for a plain file, so a non-empty result means a folder; recursion
        // keeps the relative path, e.g. asset reader/a/b lands at target/a/b.
        String[] names = mContext.getAssets().list(assetPath);
        if (names.length > 0) {
            for (String name : names) {
                copy(assetPath + "/" + name, new File(target, name));
            }
            return;
        }
        // Missing parent folders are created first; FileOutputStream then replaces any existing
        // file at target.
        target.getParentFile().mkdirs();
        TWUtils.copyStream(mContext.getAssets().open(assetPath), new FileOutputStream(target));
    }

    public static abstract class onAssetsCopierListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);

    }
}
