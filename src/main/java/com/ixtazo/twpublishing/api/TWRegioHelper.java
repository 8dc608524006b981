/*
 * Fetches the "GetRegios" response on a background task and parses it with Gson into TWRegio
 * objects. The task's mException field carries a failure from doInBackground to onPostExecute.
 * There a null list stands for failure, which is logged before the listener, if any, is told.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.model.TWRegio;

import org.json.JSONException;

import java.util.Arrays;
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

    /**
     * The listener hears of the server's regions, never an empty list: no region is a failure.
     */
    public void downloadRegios() {
        new AsyncTask<Void, Void, List<TWRegio>>() {
            // This is set only when doInBackground returns null, so onPostExecute reads it only in
            // that case.
            private TWApiException mException;

            @Override
            protected List<TWRegio> doInBackground(Void... params) {
                try {
                    String url = TWApiClient.getDataServiceUrl(mContext) + "GetRegios";
                    TWRegio[] regios = new Gson().fromJson(new TWApiClient(mContext).execute(url, String.class), TWRegio[].class);
                    // A null parse result and an empty array both become the "No regions" failure.
                    if (regios != null && regios.length > 0) {
                        // Arrays.asList gives a fixed-size list backed by the array, so listeners
                        // cannot add or remove regions.
                        return Arrays.asList(regios);
                    }
                    mException = new TWApiException("No regions");
                } catch (TWApiException e) {
                    mException = e;
                } catch (JSONException e) {
                    // A JSON error reaches the listener as a TWApiException with the same message.
                    mException = new TWApiException(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<TWRegio> regios) {
                // A failure is logged whether or not a listener is set.
                if (regios == null) {
                    Log.e(TAG, "regions failed: " + mException.getMessage());
                }
                if (listener == null) {
                    return;
                }
                if (regios != null) {
                    listener.onCompleted(regios);
                } else {
                    listener.onApiException(mException);
                }
            }
        }.execute();
    }

    public static abstract class onRegioHelperListener {

        public abstract void onCompleted(List<TWRegio> regioList);

        public abstract void onApiException(TWApiException e);

    }
}
