package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the publisher's server, whose base URL is the api_url setting.
 */
public class TWApiClient {
    private static final String TAG = "TWApiClient";
    private final Context mContext;

    public TWApiClient(Context context) {
        mContext = context;
    }

    /**
     * The server's base URL; it ends with "/".
     */
    public static String getApiUrl(Context context) {
        return context.getString(R.string.api_url);
    }

    public JSONObject getDefaultJsonPostObject() throws JSONException {
        return new JSONObject();
    }

    /**
     * Posts body to baseUrl + path and returns the answer.
     */
    public JSONObject execute(String baseUrl, String path, JSONObject body) throws TWApiException, JSONException {
        return null;
    }

    /**
     * Gets url and returns the answer as type.
     */
    public <T> T execute(String url, Class<T> type) throws TWApiException, JSONException {
        return null;
    }

    /**
     * Gets url in the background and hands the answer, as type, to listener.
     */
    public <T> void executeAsync(String url, Class<T> type, RecurrentAndroidQuery.RecurrentQueryListener<T> listener) {
    }
}
