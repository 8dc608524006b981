/*
 * Thin HTTP layer over HttpURLConnection. open() connects, sends an optional JSON body and turns
 * any status of 400 or more into a TWApiException carrying the server's StatusMessage. request()
 * and downloadToFile() then read the answer into memory or a file and always disconnect. The
 * public execute methods add JSON parsing and the session-service status check on top. Session
 * identity is not kept here: every call reads the stored user and session ids from preferences, so
 * it uses whatever ids are stored at that moment.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Client for the publisher's server, whose base URL is the api_url setting. The synchronous calls
 * run on the caller's (background) thread.
 */
public class TWApiClient {
    private static final String TAG = "TWApiClient";
    /**
     * Applies separately to connecting and to each wait for data, not to the whole transfer, so a
     * slow but steady download is not cut off.
     */
    private static final int TIMEOUT_MS = 30000;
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

    /**
     * The data service's base URL; it ends with "/".
     */
    public static String getDataServiceUrl(Context context) {
        return getApiUrl(context) + "Data/DataService.svc/";
    }

    /**
     * "userId/sessionId" of the current session, as the data service's paths end.
     */
    static String sessionIds(Context context) {
        // Example: user 12 with session 345 gives "12/345", which callers append after an id, as
        // in GetPublications/42/12/345.
        return TWPreferencesHelper.getIntvalue(context, "UD_USER_ID") + "/" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID");
    }

    /**
     * The fields every session-service call carries: the session's user and session ids, the
     * device and the app version.
     */
    public JSONObject getDefaultJsonPostObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("UserID", TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID"));
        jsonObject.put("SessionID", TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID"));
        jsonObject.put("Device", "Android");
        // Stays empty when the package lookup fails, so the request still goes out.
        String version = "";
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info", e);
        }
        jsonObject.put("Version", version);
        return jsonObject;
    }

    /**
     * Posts body as JSON to baseUrl + path and returns the JSON object answered.
     */
    public JSONObject execute(String baseUrl, String path, JSONObject body) throws TWApiException, JSONException {
        // The answer is decoded as UTF-8 whatever charset the server declares; an answer that is
        // not a JSON object throws JSONException.
        return new JSONObject(new String(request(baseUrl + path, body.toString()), StandardCharsets.UTF_8));
    }

    /**
     * Posts body to the session service's call; an answer other than success becomes a
     * TWApiException with the server's StatusMessage.
     */
    public JSONObject executeSessionCall(String call, JSONObject body) throws TWApiException, JSONException {
        JSONObject result = execute(getApiUrl(mContext), "Session/SessionService.svc/json/" + call, body);
        // optString gives "" when Status is missing, so a missing status also counts as failure;
        // the comparison ignores case, so "Success" passes.
        if (!result.optString("Status").equalsIgnoreCase("success")) {
            throw new TWApiException(result.optString("StatusMessage"));
        }
        return result;
    }

    /**
     * Gets url and returns the answer as type: JSONArray, JSONObject or String.
     */
    public <T> T execute(String url, Class<T> type) throws TWApiException, JSONException {
        String text = new String(request(url, null), StandardCharsets.UTF_8);
        // The class is compared by identity. Any other type gets the raw text through cast, which
        // throws ClassCastException unless the type can hold a String.
        if (type == JSONArray.class) {
            return type.cast(new JSONArray(text));
        } else if (type == JSONObject.class) {
            return type.cast(new JSONObject(text));
        }
        return type.cast(text);
    }

    /**
     * Gets url into target, replacing it; the parent folders are made.
     */
    public void downloadToFile(String url, File target) throws TWApiException {
        downloadToFile(url, target, null);
    }

    /**
     * Streams url into target, replacing it once the server has answered; the parent folders are
     * made. listener, when not null, hears the bytes received so far of the answer's
     * Content-Length.
     */
    public void downloadToFile(String url, File target, TWUtils.OnProgressListener listener) throws TWApiException {
        HttpURLConnection connection = open(url, null);
        try {
            InputStream in = connection.getInputStream();
            // Folders are made only after the server answered, so a refused download creates no
            // folders.
            target.getParentFile().mkdirs();
            TWUtils.copyStream(in, new FileOutputStream(target), connection.getContentLength(), listener);
        } catch (IOException e) {
            throw new TWApiException(e.getMessage());
        } finally {
            // Disconnecting in finally releases the connection whether the copy succeeded or
            // threw.
            connection.disconnect();
        }
    }

    /**
     * Gets url in the background, trying again a few times, and hands the answer, as type, to
     * listener on the main thread.
     */
    public <T> void executeAsync(String url, Class<T> type, RecurrentAndroidQuery.RecurrentQueryListener<T> listener) {
        // Each call gets a new RecurrentAndroidQuery, so every request has its own try counter.
        new RecurrentAndroidQuery<T>(mContext, url, type, listener).execute();
    }

    /**
     * Holds the whole answer in memory, which suits the JSON answers; files go through
     * downloadToFile instead.
     */
    private byte[] request(String url, String body) throws TWApiException {
        HttpURLConnection connection = open(url, body);
        try {
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            throw new TWApiException(e.getMessage());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * GET (body null) or POST JSON; an error answer becomes a TWApiException with the server's
     * StatusMessage. The caller reads the answer and disconnects.
     */
    private HttpURLConnection open(String url, String body) throws TWApiException {
        // A null body means GET, anything else means POST.
        Log.d(TAG, (body == null ? "GET " : "POST ") + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body is written before getResponseCode, which finishes sending the request
                // and waits for the status.
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Example: a 404 whose error body is {"StatusMessage":"E7"} becomes
            // TWApiException("E7"); a 500 with no body becomes "HTTP 500". Statuses below 400 all
            // count as success here.
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                // Thrown as an IOException so that the catch below both disconnects and converts
                // it: one path for every failure.
                throw new IOException(errorMessage(connection.getErrorStream(), code));
            }
            return connection;
        } catch (IOException e) {
            // connection is still null only when building the URL or opening the connection
            // failed.
            if (connection != null) {
                connection.disconnect();
            }
            throw new TWApiException(e.getMessage());
        }
    }

    private static String errorMessage(InputStream errorStream, int code) {
        String message = "HTTP " + code;
        if (errorStream != null) {
            try {
                // The server's StatusMessage replaces "HTTP code" only when the error body is a
                // JSON object with that key; any other body keeps the code text.
                message = new JSONObject(new String(readAll(errorStream), StandardCharsets.UTF_8)).optString("StatusMessage", message);
            } catch (Exception e) {
                Log.w(TAG, "error answer without a message", e);
            }
        }
        return message;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TWUtils.copyStream(in, out);
        return out.toByteArray();
    }
}
