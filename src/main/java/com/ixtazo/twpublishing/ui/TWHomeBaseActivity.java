package com.ixtazo.twpublishing.ui;

import android.support.v4.app.FragmentActivity;

import com.ixtazo.twpublishing.dao.ContentPackage;

/**
 * Base of the tablet home screens. downloadCP leads, through the paywall hooks, to
 * startDownloadForContentPackage; the subclass fills in the hooks.
 */
public abstract class TWHomeBaseActivity extends FragmentActivity {
    private static final String TAG = "TWHomeBaseActivity";

    /**
     * Called when the application comes back from the background.
     */
    public abstract void refreshFromBackground();

    public void resetDownloadProgressStatus() {
    }

    protected abstract void startDownloadForContentPackage(ContentPackage contentPackage);

    protected abstract void payWallClosed();

    protected abstract void downloadFailed();

    protected abstract void payWallOpened();

    protected void checkAppUpdate() {
    }

    protected void downloadSplashAdvertise() {
    }

    protected void downloadCP(ContentPackage contentPackage) {
    }
}
