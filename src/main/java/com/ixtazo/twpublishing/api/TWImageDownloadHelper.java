package com.ixtazo.twpublishing.api;

import android.content.Context;

/**
 * Downloads the cover thumbnail of a content package in the background.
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
    public void downloadCoverThumbnail(int thumbnailPublicationPageId, int contentPackageId) {
    }

    public static abstract class onImageDownloadHelperListener {

        public abstract void onImageDownloaded();

        public abstract void onImageDownloadFailed(TWApiException e);

    }
}
