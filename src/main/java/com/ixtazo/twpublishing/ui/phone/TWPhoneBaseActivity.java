package com.ixtazo.twpublishing.ui.phone;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ixtazo.twpublishing.ui.to.TWShareObject;

/**
 * Base of the phone home screens.
 */
public abstract class TWPhoneBaseActivity extends SherlockFragmentActivity {
    private static final String TAG = "TWPhoneBaseActivity";

    /**
     * Shows the replica reader, or the download screen when the edition is not downloaded yet.
     */
    protected void showReplicaReaderOrDownloadFragment(boolean showLoadingIndicator) {
    }

    public void shareArticle(TWShareObject shareObject) {
    }
}
