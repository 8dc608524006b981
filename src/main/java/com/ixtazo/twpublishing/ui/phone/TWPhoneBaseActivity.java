/*
 * Subclasses supply a layout with fragment_container and, optionally, drawer_layout, and they
 * implement shareArticle. Both showReplicaReaderOrDownloadFragment methods choose between the
 * replica reader and the download fragment from the downloaded flag of the edition's PDF-mode main
 * publication. The choice then replaces whatever fragment_container holds. Every child view added
 * to that container closes the drawer.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.to.TWShareObject;

/**
 * Base of the phone home screens: the shown fragment sits in fragment_container, beside the side
 * menu of the layout's drawer.
 */
public abstract class TWPhoneBaseActivity extends SherlockFragmentActivity {
    private static final String TAG = "TWPhoneBaseActivity";

    /**
     * Closes the side menu whenever the shown fragment changes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after the subclass's onCreate, so the layout set there is already in place for
        // findViewById.
        super.onPostCreate(savedInstanceState);
        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // When a drawer is present the layout must also have fragment_container, since that lookup
        // is cast without a check.
        if (drawer != null) {
            ((ViewGroup) findViewById(R.id.fragment_container)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    drawer.closeDrawers();
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                }
            });
        }
    }

    /**
     * Shows the replica reader of the latest edition of the primary token, or the download screen
     * when it is not downloaded yet; nothing without an edition.
     */
    protected void showReplicaReaderOrDownloadFragment(boolean showLoadingIndicator) {
        ContentPackage latest = ContentPackageHelper.latestContentPackage(this);
        if (latest == null) {
            Log.w(TAG, "no edition to read");
            return;
        }
        showReplicaReaderOrDownloadFragment((int) latest.getContentPackageID(), showLoadingIndicator);
    }

    /**
     * The same for one edition; showLoadingIndicator shows the download progress.
     */
    public void showReplicaReaderOrDownloadFragment(int contentPackageId, boolean showLoadingIndicator) {
        ContentPackagePublication replica = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModePDF, this);
        Fragment fragment;
        // A missing main publication and one not yet downloaded both lead to the download
        // fragment.
        if (replica != null && replica.getDownloaded()) {
            fragment = TWReplicaReaderFragment.newInstance(contentPackageId, (int) replica.getPublicationID());
        } else {
            fragment = TWReplicaDownloadFragment.newInstance(contentPackageId, showLoadingIndicator);
        }
        // commitAllowingStateLoss lets this succeed after onSaveInstanceState, e.g. when called
        // from a download callback; the change may then be lost if the activity is restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    public abstract void shareArticle(TWShareObject shareObject);
}
