/*
 * Abstract FragmentActivity shared by the tablet home screens. It tracks foreground and background
 * with TWApplication's transition timer, started in onPause and stopped in onResume. On a return
 * it calls refreshFromBackground, either directly or through the broadcast receiver registered for
 * the whole onCreate to onDestroy lifetime. Login dialog callbacks lead to
 * startDownloadForContentPackage or payWallClosed. Background AsyncTasks ask the data service for
 * the newest app version and the splash advert.
 */
package com.ixtazo.twpublishing.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Base of the tablet home screens. downloadCP is the paywall in front of
 * startDownloadForContentPackage: the login dialog opens for a paid edition that the reader may
 * not download yet, and a login there continues the download.
 */
public abstract class TWHomeBaseActivity extends FragmentActivity implements TWLoginDialogFragment.OnLoginDialogListener {
    private static final String TAG = "TWHomeBaseActivity";

    /**
     * An instance field that is not saved in the Bundle, so a recreated activity, for example
     * after rotation, checks again.
     */
    private boolean mAppUpdateChecked;
    // A return from the background seen by the image viewer, which stops the transition timer first.
    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFromBackground();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy as a pair; the action string must
        // match the one the sender broadcasts.
        registerReceiver(mRefreshReceiver, new IntentFilter(TWUtils.actionRefreshFilter(getApplicationContext())));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Must mirror the registration; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        unregisterReceiver(mRefreshReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TWApplication application = (TWApplication) getApplication();
        // The flag is read before stopActivityTransitionTimer runs, so the check sees the state
        // left by the previous onPause; keep this order.
        if (application.wasInBackground) {
            refreshFromBackground();
        }
        application.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    /**
     * Called when the application comes back from the background.
     */
    public abstract void refreshFromBackground();

    /**
     * A download could not start: the app is no longer downloading.
     */
    public void resetDownloadProgressStatus() {
        ((TWApplication) getApplication()).setDownloading(false, 0);
    }

    protected abstract void startDownloadForContentPackage(ContentPackage contentPackage);

    protected abstract void payWallClosed();

    protected abstract void downloadFailed();

    protected abstract void payWallOpened();

    /**
     * Free editions, a logged-in reader and a reader with free downloads left go straight to the
     * download; anyone else gets the login dialog.
     */
    protected void downloadCP(ContentPackage contentPackage) {
        // The network check comes first, so when offline only the progress is reset: no paywall,
        // no payWallOpened, and no message from this method.
        if (!TWUtils.haveNetworkConnection(this)) {
            resetDownloadProgressStatus();
        } else if (ArchiveHelper.PAYMENT_FREE.equalsIgnoreCase(contentPackage.getContentPackageStatus()) || TWLoginHelper.isLoggedIn(this)
                || TWPreferencesHelper.getIntvalue(this, "UD_NUMBER_FREE_DOWNLOADS") > 0) {
            // Any one grant is enough: status equal to PAYMENT_FREE ignoring case, a login, or a
            // stored UD_NUMBER_FREE_DOWNLOADS above 0. The counter is only read here.
            startDownloadForContentPackage(contentPackage);
        } else {
            // The long package id is narrowed to int for the dialog arguments, which hand it back
            // in onLoggedIn.
            TWLoginDialogFragment.newInstance((int) contentPackage.getContentPackageID()).show(getSupportFragmentManager(), "login");
            // Pairs with payWallClosed on cancel; a successful login continues to the download
            // instead of calling payWallClosed.
            payWallOpened();
        }
    }

    @Override
    public void onLoggedIn(int contentPackageId) {
        // The package is loaded again by id. Id 0 yields the empty placeholder, and an id not in
        // the database yields null.
        startDownloadForContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, this));
    }

    @Override
    public void onLoginCancelled() {
        payWallClosed();
    }

    /**
     * Once per screen: tells the reader when the server has a newer version of the app.
     */
    protected void checkAppUpdate() {
        if (mAppUpdateChecked) {
            return;
        }
        // Set before the task starts, so a second call while the first is still running also
        // returns early.
        mAppUpdateChecked = true;
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return dataServiceAnswer("GetLatestVersion/Android");
            }

            @Override
            protected void onPostExecute(JSONObject latest) {
                // Stays 0 when package info is missing, so any server VersionCode above 0 then
                // shows the dialog.
                int versionCode = 0;
                try {
                    versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "no package info", e);
                }
                // optInt gives 0 for a missing key, so an answer without VersionCode never shows
                // the dialog. isFinishing avoids showing a dialog on an activity that is closing.
                if (latest != null && latest.optInt("VersionCode") > versionCode && !isFinishing()) {
                    new AlertDialog.Builder(TWHomeBaseActivity.this)
                            .setMessage(getString(R.string.app_update_available, latest.optString("VersionName")))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        }.execute();
    }

    /**
     * Stores the server's splash advert and its duration for the next startup, or removes the
     * stored one when there is none.
     */
    protected void downloadSplashAdvertise() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The stored int user id becomes the last path segment, for example
                // GetSplashAdvertise/15.
                JSONObject advert = dataServiceAnswer("GetSplashAdvertise/" + TWPreferencesHelper.getIntvalue(TWHomeBaseActivity.this, "UD_USER_ID"));
                if (advert == null) {
                    return null;
                }
                File target = FileLocationHelper.splashAdvertiseImage(TWHomeBaseActivity.this);
                try {
                    // The duration is saved only after downloadToFile returns, so a TWApiException
                    // leaves the old duration. A missing Duration throws JSONException after the
                    // image has been stored.
                    if (advert.has("ImageUrl")) {
                        new TWApiClient(TWHomeBaseActivity.this).downloadToFile(advert.getString("ImageUrl"), target);
                        TWPreferencesHelper.saveIntValue(TWHomeBaseActivity.this, advert.getInt("Duration"), "splashAdvertiseDuration");
                    } else {
                        // With no ImageUrl the stored image is deleted; the saved duration is left
                        // as it is.
                        TWUtils.deleteRecursive(target);
                    }
                } catch (TWApiException e) {
                    Log.e(TAG, "splash advert: " + e.getMessage());
                } catch (JSONException e) {
                    Log.e(TAG, "splash advert: " + e.getMessage());
                }
                return null;
            }
        }.execute();
    }

    /**
     * The data service's JSON answer to call, null when it cannot be had.
     */
    private JSONObject dataServiceAnswer(String call) {
        try {
            // The call is appended straight to the data service URL. Both exception types are
            // logged and become null, so callers check only for null. Network work runs on the
            // caller's thread; both callers use doInBackground.
            return new TWApiClient(this).execute(TWApiClient.getDataServiceUrl(this) + call, JSONObject.class);
        } catch (TWApiException e) {
            Log.e(TAG, call + ": " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, call + ": " + e.getMessage());
        }
        return null;
    }
}
