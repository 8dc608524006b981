package com.ixtazo.twpublishing.api;

import android.content.Context;

/**
 * Opens a session with the server in the background.
 */
public class TWSessionHelper {
    private static final String TAG = "TWSessionHelper";
    private final Context mContext;
    private onSessionHelperListener listener;

    public TWSessionHelper(Context context) {
        mContext = context;
    }

    public void setOnSessionHelperListener(onSessionHelperListener listener) {
        this.listener = listener;
    }

    public void openNewSession() {
    }

    /**
     * Works without a listener.
     */
    public void insertToHomePublications() {
    }

    public static abstract class onSessionHelperListener {

        public abstract void onOpenNewSessionFinished();

        /**
         * e may be null.
         */
        public abstract void onApiException(TWApiException e);

    }
}
