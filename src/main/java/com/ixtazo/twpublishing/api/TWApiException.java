/*
 * Single checked exception for server, file and database failures in the api package; callers log
 * or show its message.
 */
package com.ixtazo.twpublishing.api;

import android.util.Log;

/**
 * Error of a server call or of a local file/database step. The message carries the server's
 * error code when there is one (e.g. "E7").
 */
public class TWApiException extends Exception {

    private static final String TAG = "TWApiException";

    public TWApiException(String message) {
        super(message);
    }

    /**
     * @param logError when true the exception logs its message at creation, for callers that only
     *                 record the error and do not throw it.
     */
    public TWApiException(String message, boolean logError) {
        super(message);
        if (logError) {
            // Concatenating with "" turns a null message into the text "null", so there is always
            // a string to log.
            Log.e(TAG, "" + message);
        }
    }
}
