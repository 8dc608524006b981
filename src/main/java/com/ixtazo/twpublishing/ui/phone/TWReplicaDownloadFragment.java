/*
 * Created through newInstance with a content package id and a flag for the progress bar. The view
 * shows the edition's name and date, and the button starts a download through TWDownloadHelper,
 * whose listener is bound to the host TWPhoneBaseActivity. While downloading, the button is hidden
 * and the bar shown if asked. On failure both return to the idle state and a toast shows the
 * error; when the PDF completes, the activity replaces this fragment with the reader.
 */
package com.ixtazo.twpublishing.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * An edition whose replica is not downloaded yet: its name and date and a download button; once
 * downloaded, the activity shows its replica reader.
 */
public class TWReplicaDownloadFragment extends Fragment {
    private static final String TAG = "TWReplicaDownloadFragment";
    private static final String CONTENT_PACKAGE_ID = "contentPackageId";
    private static final String SHOW_PROGRESS = "showProgress";

    private Button mButtonDownload;
    private ProgressBar mProgress;

    public static TWReplicaDownloadFragment newInstance(int contentPackageId, boolean showProgress) {
        Bundle bundle = new Bundle();
        bundle.putInt(CONTENT_PACKAGE_ID, contentPackageId);
        bundle.putBoolean(SHOW_PROGRESS, showProgress);
        TWReplicaDownloadFragment fragment = new TWReplicaDownloadFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.tw_replica_download, container, false);
        // Looked up each time the view is created and used without a null check, so the id must
        // name a stored package.
        final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(getArguments().getInt(CONTENT_PACKAGE_ID), getActivity());
        ((TextView) root.findViewById(R.id.txtReplicaEdition)).setText(contentPackage.getContentPackageName() + "\n"
                + ContentPackageHelper.getFormattedPubicationDate(getActivity(), contentPackage.getContentPackagePublicationDate(), true));
        mProgress = (ProgressBar) root.findViewById(R.id.progressReplicaDownload);
        mButtonDownload = (Button) root.findViewById(R.id.btnReplicaDownload);
        mButtonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(contentPackage);
            }
        });
        return root;
    }

    private void download(final ContentPackage contentPackage) {
        showDownloading(true);
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity());
        // The listener is created with the host activity and reaches it later through getOwner(),
        // which the callbacks check for null before use.
        downloadHelper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<TWPhoneBaseActivity>((TWPhoneBaseActivity) getActivity()) {
            @Override
            public void onDownloadProgress(float progress, int count) {
                // The float progress is truncated to int for the bar; count is not used.
                mProgress.setProgress((int) progress);
            }

            @Override
            public void onDownloadFailed(TWApiException e) {
                Log.e(TAG, "replica download failed");
                showDownloading(false);
                if (getOwner() != null) {
                    new TWToast(getOwner(), e != null ? e.getMessage() : getOwner().getString(R.string.download_failed)).show();
                }
            }

            @Override
            public void onDownloadCompleted() {
            }

            @Override
            public void onToDownloadComplete() {
            }

            @Override
            public void onPdfDownloadComplete() {
                // Only while this screen is still shown.
                if (isAdded() && getOwner() != null) {
                    // false hides progress: normally the reader follows, but if the PDF is still
                    // not marked downloaded a fresh download screen appears without a bar.
                    getOwner().showReplicaReaderOrDownloadFragment((int) contentPackage.getContentPackageID(), false);
                }
            }
        });
        // Only the regular edition is fetched, not the night edition.
        downloadHelper.setDownloadNightEdition(false);
        downloadHelper.startDownload(contentPackage);
    }

    private void showDownloading(boolean downloading) {
        mButtonDownload.setVisibility(downloading ? View.GONE : View.VISIBLE);
        // Progress is reset on every state change, so a new attempt after a failure starts from
        // zero.
        mProgress.setProgress(0);
        // The bar shows only while downloading and only when SHOW_PROGRESS was true; e.g.
        // newInstance(id, false) downloads with no visible progress.
        mProgress.setVisibility(downloading && getArguments().getBoolean(SHOW_PROGRESS) ? View.VISIBLE : View.GONE);
    }
}
