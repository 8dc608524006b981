/*
 * Holds two separate profile updates. updateUserProfiles runs the stored login again through
 * TWLoginHelper, with a listener that only logs the outcome. updateUserProfileWithRegio posts the
 * region's download token in an "Update_User_Profile" session call on a background task. That task
 * returns any failure as its result, and null means success. onPostExecute always logs a failure,
 * then tells the listener, if one is set by then.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.model.TWRegio;

import org.json.JSONException;
import org.json.JSONObject;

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
     * Checks the stored login again, so that the new session holds the subscription: a stored
     * GOOGLE subscription as an in-app subscription, else a stored email and password; nothing
     * without either. The outcome is only logged (TWLoginHelper logs out a refused login). Works
     * without a listener.
     */
    public void updateUserProfiles() {
        // Each call makes a new TWLoginHelper, and its logging listener is set before either
        // authentication starts.
        TWLoginHelper loginHelper = new TWLoginHelper(mContext);
        loginHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                Log.d(TAG, "stored login validated");
            }

            @Override
            public void onApiException(TWApiException e) {
                Log.d(TAG, "stored login refused: " + (e != null ? e.getMessage() : null));
            }
        });
        // The GOOGLE check comes first, so a GOOGLE subscription wins even when an email and
        // password are also stored; calling equals on the constant also copes with a null
        // subscription type.
        if (TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE.equals(TWLoginHelper.getSubscriptionType(mContext))) {
            loginHelper.authenticateInAppSubscription();
        } else if (TWLoginHelper.getEmail(mContext) != null && TWLoginHelper.getPassword(mContext) != null) {
            loginHelper.authenticateLoggedInUser();
        }
    }

    /**
     * Sends the chosen region's download token to the server (Update_User_Profile).
     */
    public void updateUserProfileWithRegio(final TWRegio regio) {
        // regio is read on the background thread and must not be null.
        new AsyncTask<Void, Void, TWApiException>() {
            @Override
            protected TWApiException doInBackground(Void... params) {
                try {
                    TWApiClient client = new TWApiClient(mContext);
                    JSONObject body = client.getDefaultJsonPostObject();
                    body.put("DownloadToken", regio.getDownloadToken());
                    client.executeSessionCall("Update_User_Profile", body);
                    // Returning null here is what onPostExecute treats as success.
                    return null;
                } catch (TWApiException e) {
                    return e;
                } catch (JSONException e) {
                    // A JSON error is passed on as a TWApiException with the same message.
                    return new TWApiException(e.getMessage());
                }
            }

            @Override
            protected void onPostExecute(TWApiException e) {
                if (e != null) {
                    Log.e(TAG, "profile update failed: " + e.getMessage());
                }
                // The listener is read after the call, so a listener set while the task runs is
                // still told.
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

    public static abstract class onUserValidationHelperListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);

    }
}
