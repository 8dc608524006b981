/*
 * Runs a named session call, "Open_Session" or "Insert_To_Home_Publications", with a default post
 * body on a background SessionTask, one new task per request. onPostExecute saves the user id,
 * session id, free download count and splash advert duration to preferences, but only from a
 * response that holds "SessionID". The listener is read when the task finishes. It hears
 * onOpenNewSessionFinished for any non-null response, whichever call was made, and onApiException
 * otherwise.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a session with the server in the background and stores its user and session ids, the
 * reader's free downloads and the splash advert's duration.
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
        new SessionTask("Open_Session").execute();
    }

    /**
     * Works without a listener.
     */
    public void insertToHomePublications() {
        new SessionTask("Insert_To_Home_Publications").execute();
    }

    private class SessionTask extends AsyncTask<Void, Void, JSONObject> {
        private final String mCall;
        /**
         * This is filled only when doInBackground returns null, for use in onPostExecute.
         */
        private TWApiException mException;

        SessionTask(String call) {
            mCall = call;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            try {
                TWApiClient client = new TWApiClient(mContext);
                return client.executeSessionCall(mCall, client.getDefaultJsonPostObject());
            } catch (TWApiException e) {
                mException = e;
            } catch (JSONException e) {
                // A JSON error is passed on as a TWApiException with the same message.
                mException = new TWApiException(e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                Log.e(TAG, mCall + " failed: " + mException.getMessage());
            } else if (result.has("SessionID")) {
                // optInt yields 0 for a missing or non-numeric field, so a partial response stores
                // 0 for that value.
                TWPreferencesHelper.saveIntValue(mContext, result.optInt("UserID"), "UD_USER_ID");
                TWPreferencesHelper.saveIntValue(mContext, result.optInt("SessionID"), "UD_SESSION_ID");
                TWPreferencesHelper.saveIntValue(mContext, result.optInt("NumberOfFreeDownloads"), "UD_NUMBER_FREE_DOWNLOADS");
                TWPreferencesHelper.saveIntValue(mContext, result.optInt("SplashAdvertiseDuration"), "splashAdvertiseDuration");
            }
            if (listener != null) {
                if (result != null) {
                    listener.onOpenNewSessionFinished();
                } else {
                    listener.onApiException(mException);
                }
            }
        }
    }

    public static abstract class onSessionHelperListener {

        public abstract void onOpenNewSessionFinished();

        /**
         * e may be null.
         */
        public abstract void onApiException(TWApiException e);

    }
}
