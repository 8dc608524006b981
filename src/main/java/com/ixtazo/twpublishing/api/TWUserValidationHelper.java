package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.api.model.TWRegio;

/**
 * Updates the user's profile on the server in the background.
 */
public class TWUserValidationHelper {
    private static final String TAG = "TWUserValidationHelper";
    private final Context mContext;
    private onUserValidationHelperListener listener;

    public TWUserValidationHelper(Context context) {
        mContext = context;
    }

    public void setOnUserValidationHelperListener(onUserValidationHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Works without a listener.
     */
    public void updateUserProfiles() {
    }

    public void updateUserProfileWithRegio(TWRegio regio) {
    }

    public static abstract class onUserValidationHelperListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);

    }
}
