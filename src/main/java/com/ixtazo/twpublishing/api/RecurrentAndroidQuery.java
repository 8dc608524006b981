/*
 * Wraps one AQuery GET so that a null result sends the same request again from inside the
 * callback, with a counter limiting the total tries. Each try is asynchronous and the callback of
 * one try starts the next, so an instance has at most one request in flight.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

/**
 * An AQuery GET request that is tried again, up to MAX_ATTEMPTS times in all, before its listener
 * hears of the failure. The listener is called on the main thread.
 */
public class RecurrentAndroidQuery<T> {
    private static final String TAG = "RecurrentAndroidQuery";
    private static final int MAX_ATTEMPTS = 3;

    private final AQuery mAQuery;
    private final String mUrl;
    private final Class<T> mType;
    private final RecurrentQueryListener<T> mListener;
    /**
     * Incremented before each request, so inside the callback it equals the number of tries made
     * so far.
     */
    private int mAttempts;

    public RecurrentAndroidQuery(Context context, String url, Class<T> type, RecurrentQueryListener<T> listener) {
        mAQuery = new AQuery(context);
        mUrl = url;
        mType = type;
        mListener = listener;
    }

    public void execute() {
        mAttempts++;
        mAQuery.ajax(mUrl, mType, new AjaxCallback<T>() {
            @Override
            public void callback(String url, T result, AjaxStatus status) {
                // AQuery passes a null result for any failure (network, HTTP status or conversion
                // to mType), so the status code is only logged.
                if (result != null) {
                    mListener.onQuerySuccess(result);
                } else if (mAttempts < MAX_ATTEMPTS) {
                    Log.d(TAG, "attempt " + mAttempts + " failed (" + status.getCode() + "), trying again " + url);
                    RecurrentAndroidQuery.this.execute();
                } else {
                    mListener.onQueryFailure();
                }
            }
        });
    }

    public static abstract class RecurrentQueryListener<T> {

        public abstract void onQuerySuccess(T result);

        public abstract void onQueryFailure();

    }
}
