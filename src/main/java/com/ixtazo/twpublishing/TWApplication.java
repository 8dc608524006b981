/*
 * Opens the database once at process start and shares one DaoSession through a public field, which
 * the download helpers reach by casting the application context. It also tracks whether the user
 * left the app: each activity's onPause starts a delayed task and the next onResume cancels it, so
 * wasInBackground turns true only when no activity came back in time. It also records which
 * content package is being downloaded, so screens can show it.
 */
package com.ixtazo.twpublishing;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.twpublishing.dao.DaoMaster;
import com.ixtazo.twpublishing.dao.DaoSession;

/**
 * Holds the database session, the "was in background" flag driven by the activity transition
 * timer, and the state of the download under way.
 */
public class TWApplication extends Application {

    private static final String TAG = "TWApplication";

    /**
     * Longest pause between one activity's onPause and the next activity's onResume that still
     * counts as a transition inside the app.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    public DaoSession daoSession;

    /**
     * True once no activity resumed within MAX_ACTIVITY_TRANSITION_TIME_MS after a pause; reset by
     * stopActivityTransitionTimer.
     */
    public boolean wasInBackground;

    private Handler mTransitionHandler;
    private Runnable mTransitionTask;

    private boolean mDownloading;
    private long mContentPackageIdDownloading;

    @Override
    public void onCreate() {
        super.onCreate();
        // DevOpenHelper creates the tables on first open; the name is the database file in the
        // app's databases folder.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "twpublishing-db", null);
        // Opened once and kept open for the life of the process; every DAO of the session shares
        // this connection.
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
        // Uses the main looper, so the timer task runs on the same thread as onPause and onResume
        // and the flag and task fields need no locking.
        mTransitionHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called from onPause: if no activity resumes within MAX_ACTIVITY_TRANSITION_TIME_MS, the app
     * counts as gone to the background.
     */
    public void startActivityTransitionTimer() {
        // Cancels any earlier pending task so quick pauses leave a single timer. Example: pause at
        // 0 s and resume at 1.5 s removes the task and the flag stays false; pause at 0 s with no
        // resume sets the flag at 2 s.
        stopTransitionTask();
        mTransitionTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "app went to the background");
                wasInBackground = true;
            }
        };
        mTransitionHandler.postDelayed(mTransitionTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Called from onResume: cancels the pending timer and clears the background flag.
     */
    public void stopActivityTransitionTimer() {
        stopTransitionTask();
        wasInBackground = false;
    }

    private void stopTransitionTask() {
        if (mTransitionTask != null) {
            mTransitionHandler.removeCallbacks(mTransitionTask);
            // Null marks that no task is pending, so the next stop has nothing to remove.
            mTransitionTask = null;
        }
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public long getContentPackageIdDownloading() {
        return mContentPackageIdDownloading;
    }

    /**
     * Set by the download helper when a package download starts and ends.
     */
    public void setDownloading(boolean downloading, long contentPackageId) {
        // contentPackageId only means something while downloading is true; TWDownloadHelper passes
        // 0 when a download ends.
        mDownloading = downloading;
        mContentPackageIdDownloading = contentPackageId;
    }
}
