/*
 * Static helpers used across the app: API-level and tablet checks, network state, screen width,
 * the refresh broadcast action, stream copying with optional progress, whole-file reading,
 * recursive deletion, user-facing text for server error codes, and an append-only log file. Apart
 * from the log file on disk, none of them keeps state. copyStream closes the streams it is given,
 * so callers hand over both.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;

public class TWUtils {

    private static final String TAG = "TWUtils";

    private static final String LOG_FILE_NAME = "log.txt";

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * True from API 11 on a large or extra-large screen.
     */
    public static boolean isHoneycombTablet(Context context) {
        // The mask keeps only the size bits. SIZE_XLARGE is greater than SIZE_LARGE, so >= accepts
        // both large and extra-large screens.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return hasHoneycomb() && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean haveNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected, as does a network that is still connecting.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Broadcast action asking the home screens to refresh.
     */
    public static String actionRefreshFilter(Context context) {
        // Derived from the package name, so senders and receivers in this app build the same
        // string without a shared constant.
        return context.getPackageName() + ".REFRESH";
    }

    /**
     * Copies in to out and closes both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // With length -1 and no listener, progress is never reported.
        copyStream(in, out, -1, null);
    }

    /**
     * Copies in to out and closes both; listener, when there is one and length is known, hears
     * the bytes copied so far of length after each block.
     */
    public static void copyStream(InputStream in, OutputStream out, long length, OnProgressListener listener) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            long copied = 0;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                copied += read;
                // Example: length 20000, with reads giving full 8192-byte blocks, reports 8192,
                // 16384, then 20000. A length of 0 or less reports nothing.
                if (listener != null && length > 0) {
                    listener.onProgress(copied, length);
                }
            }
        } finally {
            // Both streams are closed here, input first, so the caller must not use either
            // afterwards.
            in.close();
            out.close();
        }
    }

    /**
     * The text of a file, or an empty string when it cannot be read.
     */
    public static String contentsFromFile(File file) {
        StringBuilder contents = new StringBuilder();
        BufferedReader reader = null;
        try {
            // Always decoded as UTF-8, whatever the platform's default charset.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) != -1) {
                contents.append(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + file + ": " + e.getMessage());
            // A missing or unreadable file and an empty file both yield "", so callers cannot tell
            // them apart.
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contents.toString();
    }

    /**
     * Deletes a file or a directory with everything in it. A missing file is no error.
     *
     * @throws TWApiException when a file or directory cannot be deleted
     */
    public static void deleteRecursive(File fileOrDirectory) throws TWApiException {
        // A null or missing path returns quietly, so deleting the same path twice is harmless.
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete fails on a non-empty directory. listFiles
            // returns null on an I/O error, and the directory's own delete then fails and throws.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        if (!fileOrDirectory.delete()) {
            // Whatever was deleted before the failure stays deleted.
            throw new TWApiException("Could not delete " + fileOrDirectory.getAbsolutePath());
        }
    }

    /**
     * The text to show for a server error: E7 (wrong password) and E21 (unknown or expired
     * subscription) have their own text, any other error shows its message (null when it has
     * none).
     */
    public static String getErrorMessageForException(TWApiException exception, Context context) {
        String message = exception.getMessage();
        if (message == null) {
            return null;
        }
        // The message is the code itself ("E7") or starts with it ("E21 - failed").
        String errorCode = message.trim().split("[\\s-]+")[0];
        // The split is on runs of spaces or hyphens, so "E21 - failed" gives "E21". The comparison
        // ignores case, so "e7" matches E7, while "E70" matches neither and the message comes back
        // unchanged.
        if (errorCode.equalsIgnoreCase("E7")) {
            return context.getString(R.string.login_error_e7);
        } else if (errorCode.equalsIgnoreCase("E21")) {
            return context.getString(R.string.login_error_e21);
        }
        return message;
    }

    /**
     * Appends a time-stamped line to log.txt in the app's files directory.
     */
    public static void writeLogToFile(String message, Context context) {
        File logFile = new File(context.getFilesDir(), LOG_FILE_NAME);
        FileWriter writer = null;
        try {
            // true opens in append mode, so the file grows with every call and nothing here trims
            // it. Failures are only logged.
            writer = new FileWriter(logFile, true);
            // Date.toString formats the time in the device's default time zone.
            writer.write(new Date() + " " + message + "\n");
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + logFile + ": " + e.getMessage());
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hears how much of a whole (bytes of a file, files of a publication) is done.
     */
    public interface OnProgressListener {
        void onProgress(long done, long total);
    }
}
