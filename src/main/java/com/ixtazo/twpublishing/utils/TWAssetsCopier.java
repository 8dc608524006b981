package com.ixtazo.twpublishing.utils;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWApiException;

/**
 * Copies the default reader from the assets in the background.
 */
public class TWAssetsCopier {
    private static final String TAG = "TWAssetsCopier";
    private final Context mContext;
    private onAssetsCopierListener listener;

    public TWAssetsCopier(Context context) {
        mContext = context;
    }

    public void setOnAssetsCopierListener(onAssetsCopierListener listener) {
        this.listener = listener;
    }

    public void copyDefaultReaderFromAssets() {
    }

    public static abstract class onAssetsCopierListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);

    }
}
