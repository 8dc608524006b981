package com.ixtazo.twpublishing.api;

import android.content.Context;

/**
 * Reports to the server that an edition was opened.
 */
public class TWGuaranteedHttpRequest {
    private static final String TAG = "TWGuaranteedHttpRequest";
    private final Context mContext;

    public TWGuaranteedHttpRequest(Context context) {
        mContext = context;
    }

    public void reportOpenNewspaper(TWDownloadHelper.DownloadMode mode, int contentPackageId) {
    }
}
