package com.ixtazo.twpublishing.api;

import android.app.Activity;
import android.content.Context;

import com.ixtazo.twpublishing.dao.ContentPackage;

import java.lang.ref.WeakReference;

/**
 * Downloads one content package at a time; there is one instance per application.
 */
public class TWDownloadHelper {
    private static final String TAG = "TWDownloadHelper";
    private static TWDownloadHelper sInstance;

    private final Context mContext;
    private onDownloadHelperListener<?> listener;
    private boolean mDownloadNightEdition;

    /**
     * The reader formats. The ordinal is stored as the preferred reader, so the order is fixed.
     */
    public enum DownloadMode {
        DownloadModePDF, DownloadModeTabletOptimized
    }

    private TWDownloadHelper(Context context) {
        mContext = context.getApplicationContext();
    }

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

    public void startDownload(ContentPackage contentPackage) {
    }

    /**
     * Keeps its owner only weakly, so a listener held by the helper does not keep a finished
     * activity alive.
     */
    public static abstract class onDownloadHelperListener<T extends Activity> {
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

        public abstract void onDownloadProgress(float progress, int count);

        /**
         * e may be null.
         */
        public abstract void onDownloadFailed(TWApiException e);

        public abstract void onDownloadCompleted();

        public abstract void onToDownloadComplete();

        public abstract void onPdfDownloadComplete();

    }
}
