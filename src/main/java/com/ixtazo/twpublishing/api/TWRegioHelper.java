package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWRegio;

import java.util.List;

/**
 * Downloads the list of regions in the background.
 */
public class TWRegioHelper {
    private static final String TAG = "TWRegioHelper";
    private final Context mContext;
    private onRegioHelperListener listener;

    public TWRegioHelper(Context context) {
        mContext = context;
    }

    public void setOnRegioHelperListener(onRegioHelperListener listener) {
        this.listener = listener;
    }

    public void downloadRegios() {
    }

    public static abstract class onRegioHelperListener {

        public abstract void onCompleted(List<TWRegio> regioList);

        public abstract void onApiException(TWApiException e);

    }
}
