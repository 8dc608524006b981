package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.model.SharingTemplate;

/**
 * Fetches the sharing template in the background.
 */
public class TWSharingTemplateHelper {
    private static final String TAG = "TWSharingTemplateHelper";
    private final Context mContext;
    private final OnSharingTemplateListener listener;

    public TWSharingTemplateHelper(Context context, OnSharingTemplateListener listener) {
        mContext = context;
        this.listener = listener;
    }

    public void getSharingTemplate(boolean forceRefresh) {
    }

    public interface OnSharingTemplateListener {

        void onSharingTemplateFetched(SharingTemplate sharingTemplate);

    }
}
