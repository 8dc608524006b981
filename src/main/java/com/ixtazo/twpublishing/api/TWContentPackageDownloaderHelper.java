package com.ixtazo.twpublishing.api;

import android.content.Context;

/**
 * Downloads the list of content packages of a download token in the background.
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
    }

    public void downloadContentPackageList(String downloadToken) {
    }

    public static abstract class onContentPackageDownloaderHelperListener {

        public abstract void onContentPackageListFinished();

        public abstract void onApiException(TWApiException e);

    }
}
