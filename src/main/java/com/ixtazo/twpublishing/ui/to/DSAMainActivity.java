/*
 * Shows a cover page for the newest content package across all stored download tokens, and lets
 * the user download it or open it in an HTML reader. When online, onCreate and refreshes fetch the
 * package list for each token in turn through downloadContentPackageLists, then
 * downloadLatestThumb makes sure the latest cover thumbnail exists before either drawing that
 * cover (showLatest, showCover) or, after a return from background, calling verifyCP to offer a
 * new edition. Cover and reader are HtmlFragment instances found by tag. The cover reports back
 * through onCoverReady, which starts a pending download. The reader loads into a hidden container
 * that onReady swaps in. mCurrentContentPackageId, mReturnFromBackground and mProgressDialog are
 * shared across these asynchronous callbacks, so whichever path finishes last decides what is
 * shown.
 */
package com.ixtazo.twpublishing.ui.to;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.TWImageDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.ui.ArchiveActivity;
import com.ixtazo.twpublishing.ui.TWHomeBaseActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class DSAMainActivity extends TWHomeBaseActivity implements HtmlFragment.OnHtmlFragmentListener {

    private static final String TAG = "DSAMainActivity";

    /**
     * Tags used to find the cover and reader fragments again after transactions and after
     * recreation; each slot holds at most one fragment.
     */
    private static final String COVER_FRAGMENT = "COVER_FRAGMENT";
    private static final String READER_FRAGMENT = "READER_FRAGMENT";

    /**
     * Preference keys holding the token and publication date of the last package verifyCP
     * announced, so the same edition is not announced twice.
     */
    private static final String LAST_DISPLAYED_TOKEN = "last_token";
    private static final String LAST_DISPLAYED_CONTENT_PACKAGE_DATE = "last_date";

    /**
     * Package currently on the cover or in the reader; showLatest sets 0 when no package is
     * stored, which asks showCover for a placeholder.
     */
    private int mCurrentContentPackageId;
    /**
     * Checked by onCoverReady, after a pending download, to open the reader once the cover is
     * ready; cleared before the reader is opened.
     */
    private boolean mOpenReaderAfterCover;
    /**
     * Set when a package that is not yet downloaded is chosen; onCoverReady clears it and calls
     * download(), so the download starts only after the cover fragment reports ready.
     */
    private boolean mDownloadAfterCoverOpen;
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Container of the reader that is currently visible, or null when only the cover shows;
     * showCover removes it together with its fragment.
     */
    private FrameLayout mReaderBehindLayout;
    /**
     * Fragment living in mReaderBehindLayout, kept so onReady can remove it when a newly loaded
     * reader takes its place.
     */
    private HtmlFragment mReaderFragment;
    /**
     * View id of the newest reader container, drawn at random from 0 to 999 on each openReader
     * call and used as the target of the fragment transaction.
     */
    private static int READER_BEHIND_ID = 0;
    /**
     * Container of a reader that is still loading; it stays invisible until onReady promotes it to
     * mReaderBehindLayout.
     */
    private FrameLayout mReaderTempLayout;
    /**
     * True during a refresh triggered by returning from background. It routes the end of the
     * thumbnail step to verifyCP instead of showLatest, and is cleared on every failure path and
     * at the end of verifyCP.
     */
    private boolean mReturnFromBackground;

    /**
     * One dialog field shared by the region change, thumbnail download and reader loading paths;
     * whichever path completes dismisses whatever dialog it holds.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Primary download token in effect when the lists were last loaded; onResume compares it with
     * preferences to detect a region change.
     */
    private String mCurrentPrimaryDownloadToken;

    /**
     * True when the open package belongs to the secondary download token; onBackPressed then
     * returns to the latest cover instead of leaving the activity.
     */
    private boolean mSecondDownloadTokenActive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "ON CREATE MAIN " + savedInstanceState);
        // Hardware acceleration is requested on API 19 and later only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.to_dsa_reader_layout);
        // Remembered here so that checkIfNeedToDownloadContentPackages can later tell whether the
        // user switched to another region.
        mCurrentPrimaryDownloadToken = TWPreferencesHelper.getDownloadToken(this);

        ArchiveHelper archiveHelper = new ArchiveHelper(this);
        archiveHelper.archiveContentPackages();

        // On recreation the fragment manager restores the old cover and reader fragments; they are
        // removed so the flow below builds fresh ones. The reader's container was added at runtime
        // in openReader, so it is not part of the newly inflated layout.
        if (savedInstanceState != null) {
            Log.e(TAG,"ACTIVITY HTML ALREADY CREATED!!");
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction readerTransaction = fragmentManager.beginTransaction();
            HtmlFragment readerFragment = (HtmlFragment) fragmentManager.findFragmentByTag(READER_FRAGMENT);
            Log.e(TAG,"readerFragment " + readerFragment);
            if (readerFragment!=null) {
                readerTransaction.remove(readerFragment).commitAllowingStateLoss();
            }
            FragmentTransaction coverTransaction = fragmentManager.beginTransaction();
            HtmlFragment coverFragment = (HtmlFragment) fragmentManager.findFragmentByTag(COVER_FRAGMENT);
            Log.e(TAG,"coverFragment " + coverFragment);
            if (coverFragment != null) {
                coverTransaction.remove(coverFragment).commitAllowingStateLoss();
            }
        }

        // Online, the lists are refreshed, and that chain ends by showing the latest cover.
        // Offline, the newest stored package is shown, or a full-screen no-internet image is added
        // over the root layout when nothing is stored.
        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            updateCPList();
            downloadSplashAdvertise();
        } else {
            Log.d(TAG, "no internet");
            ContentPackage contentPackage = ContentPackageHelper.latestContentPackage(this);
            Log.d(TAG, "contentPackage " + contentPackage);
            if(contentPackage != null) {
                showLatest();
            } else {
                ImageView noInternetImage = new ImageView(this);
                RelativeLayout.LayoutParams noInternetImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                noInternetImage.setLayoutParams(noInternetImageParams);
                noInternetImage.setScaleType(ImageView.ScaleType.FIT_XY);
                noInternetImage.setImageDrawable(getResources().getDrawable(R.drawable.dsa_nointernet));
                RelativeLayout rootRelativeLayout = ((RelativeLayout)findViewById(R.id.dsaMainRootLayout));
                rootRelativeLayout.addView(noInternetImage);
            }
        }

        // Listens for package deletion broadcasts, which carry the package id under "cpId", and
        // for the login broadcast.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("contentpackage_deleted");
        iFilter.addAction(TWLoginHelper.INTENT_ACTION_USER_LOGGED_IN);

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(TAG,"onReceive --> " + intent.getAction());
                if(intent.getAction().equalsIgnoreCase("contentpackage_deleted")) {
                    int cpId = intent.getExtras().getInt("cpId");
                    // Only redraws if the deleted package is the one on screen.
                    refreshAfterDeletion(cpId);
                } else if (intent.getAction().equalsIgnoreCase(TWLoginHelper.INTENT_ACTION_USER_LOGGED_IN)) {
                    Log.d(TAG, "LOGGED IN!");
                    userLoggedIn();
                }
            }
        };

        registerReceiver(mReceiver, iFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG,"DESTOY DSA MAIN!!");
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        TWAppManager.getFacebookId(this);
        // Both checks run on every resume, including the first one right after onCreate.
        checkAppUpdate();
        checkIfNeedToDownloadContentPackages();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Does work only when online. If the stored primary token no longer equals the remembered one
     * (case is ignored), it shows a "changing region" dialog, adopts the new token and reloads
     * every list. downloadContentPackageLists dismisses the dialog after the last token or on an
     * API error. For example, with token "a" at start and "b" chosen in settings, the next resume
     * sees a mismatch and reloads.
     */
    private void checkIfNeedToDownloadContentPackages() {
        if (TWUtils.haveNetworkConnection(this)) {
            Log.e(TAG, "mCurrentPrimaryDownloadToken " + mCurrentPrimaryDownloadToken);
            boolean downloadTokenChanged = !mCurrentPrimaryDownloadToken.equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(this));
            if (downloadTokenChanged) {
                mProgressDialog = ProgressDialog.show(this, "", getString(R.string.changing_region));
                mCurrentPrimaryDownloadToken = TWPreferencesHelper.getDownloadToken(this);
                updateCPList();
            }
        }
    }

    /**
     * A fresh copy of the tokens is read each time because downloadContentPackageLists consumes
     * the list it receives.
     */
    private void updateCPList() {
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        downloadContentPackageLists(downloadTokens);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e(TAG,"MAIN ON NEW INTENT " + intent);
    }

    @Override
    public void refreshFromBackground() {
        Log.i(TAG, "activities REFRESH BACKGROUND!!");
        if(TWUtils.haveNetworkConnection(getApplicationContext())){
            mReturnFromBackground = true;
            openNewSession();
        } else {
            Log.d(TAG, "no internet");
        }
    }

    private void openNewSession() {
        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                Log.d(TAG, "open new session finished");
                // The list reload is chained on session completion, so the package requests run
                // with the new session.
                updateCPList();
            }

            @Override
            public void onApiException(TWApiException exception) {
                // No reload follows a session error, so the background flag is cleared here.
                mReturnFromBackground = false;
            }
        });
        sessionHelper.openNewSession();
    }

    /**
     * Fetches package lists one token at a time. It removes the first token and requests its list;
     * on success it queues that token's cover thumbnails and recurses on a copy of the rest. For
     * tokens [A, B]: A is fetched, the call recurses with [B], B is fetched, the list is now
     * empty, so the dialog is dismissed and downloadLatestThumb runs. The list must not be empty,
     * since remove(0) would throw. An API error stops the chain, so later tokens and the thumbnail
     * step are skipped.
     */
    private void downloadContentPackageLists(ArrayList<String> downloadTokens) {
        Log.d(TAG, "downloadContentPackageList!");
        if(!TWUtils.haveNetworkConnection(this)){
            // Offline, nothing is fetched, so the background flag is reset to keep the next
            // refresh on the normal path.
            mReturnFromBackground = false;
        } else {
            final String downloadToken = downloadTokens.remove(0);
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {
                    downloadCoverThumbsForAllContentPackages(downloadToken);
                    if (downloadTokens.size() > 0) {
                        downloadContentPackageLists(new ArrayList<String>(downloadTokens));
                    } else {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        // A background refresh passes false so no dialog appears over the screen
                        // the user returns to.
                        if (mReturnFromBackground) {
                            downloadLatestThumb(false);
                        } else {
                            downloadLatestThumb();
                        }
                    }
                }

                @Override
                public void onApiException(TWApiException exception) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            });
            contentPackageHelper.downloadContentPackageList(downloadToken);
        }
    }

    /**
     * Offers a newly published edition. It prompts only when the token differs from the last
     * announced one and the date is the same or later. For a stored pair (T1, D) and a latest
     * package (T2, D), both checks hold and the prompt is shown. For (T1, later date), the token
     * matches and nothing happens. The new pair is saved before prompting, so a second call stays
     * silent. The dialog appears only if the package is not downloaded. Callers in
     * downloadLatestThumb reach this method only when a latest package exists.
     */
    private void verifyCP() {
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        final ContentPackage contentPackage = ContentPackageHelper.latestContentPackageForDownloadTokens(getApplicationContext(), downloadTokens);
        Date newDate = contentPackage.getContentPackagePublicationDate();
        Date oldDate = new Date(TWPreferencesHelper.getLongvalue(this, LAST_DISPLAYED_CONTENT_PACKAGE_DATE));
        String newToken = contentPackage.getDownloadToken();
        String oldToken = TWPreferencesHelper.getStringValue(this, LAST_DISPLAYED_TOKEN);
        boolean diffToken = false;
        boolean diffDate = false;
        if (newToken != null) {
            if (oldToken == null) {
                diffToken = true;
            } else if (!newToken.equals(oldToken)) {
                diffToken = true;
            }
        }
        if (newDate != null) {
            if (oldDate == null) {
                diffDate = true;
            } else if (newDate.after(oldDate) || newDate.equals(oldDate)) {
                diffDate = true;
            }
        }
        if (diffToken && diffDate) {
            Log.d(TAG, "latestInformedCpId " + contentPackage.getContentPackageID());
            TWPreferencesHelper.saveLongValue(this, newDate.getTime(), LAST_DISPLAYED_CONTENT_PACKAGE_DATE);
            TWPreferencesHelper.saveStringValue(this, newToken, LAST_DISPLAYED_TOKEN);
            if (!contentPackage.getContentPackageDownloaded()) {
                Log.d(TAG, "show dialog - not yed downloaded");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.new_edition_available_message)
                        .setTitle(R.string.new_edition_available_title)
                        .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The Download button makes the announced package current, shows
                                // its cover without the bottom bar and starts the download at
                                // once.
                                mCurrentContentPackageId = (int) contentPackage.getContentPackageID();
                                showCover(false);
                                download();
                            }
                        })
                        .setNegativeButton(R.string.switch_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                            }
                        });
                AlertDialog dialog = builder.show();
                //to change title divider color on alert dialog
                try {
                    // The divider and title views are looked up by resource name. If a platform
                    // lacks them, the lookup yields null, and the resulting exception is caught so
                    // the dialog still shows uncoloured.
                    int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = dialog.findViewById(dividerId);
                    divider.setBackgroundColor(getResources().getColor(R.color.popup_color));
                    int textViewId = dialog.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
                    TextView titleText = (TextView) dialog.findViewById(textViewId);
                    titleText.setTextColor(getResources().getColor(R.color.popup_color));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared whether or not a package was prompted, so a later reload (a region change)
        // switches the cover again.
        mReturnFromBackground = false;
    }

    /**
     * The default shows a progress dialog; only the background refresh passes false.
     */
    private void downloadLatestThumb() {
        downloadLatestThumb(true);
    }

    /**
     * Makes sure the latest package's cover thumbnail file exists before the cover is drawn. If
     * the file is missing and the cover page id is non-zero, it downloads the thumbnail and
     * continues in the listener. Otherwise it continues at once on the same branches: verifyCP
     * during a background refresh, else showLatest plus queuing every thumbnail. With no package
     * stored, showLatest shows the placeholder.
     */
    private void downloadLatestThumb(boolean showProgressBar) {
        Log.d(TAG, "downloadLatestThumb");
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        ContentPackage latestCP = ContentPackageHelper.latestContentPackageForDownloadTokens(getApplicationContext(), downloadTokens);
        if (latestCP != null) {
            final int latestCpId = (int) latestCP.getContentPackageID();
            int coverId = latestCP.getThumbnailPublicationPageID();
            File thumbFile = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(latestCpId, this);
            // A cover page id of 0 means there is nothing to download, so that case goes straight
            // to display even without a file.
            if (!thumbFile.exists() && coverId != 0) {
                if (showProgressBar) {
                    mProgressDialog = ProgressDialog.show(this, "", getString(R.string.downloading_image));
                }
                TWImageDownloadHelper imageDownloadHelper = new TWImageDownloadHelper(this);
                imageDownloadHelper.setOnDownloadHelperParserListener(new TWImageDownloadHelper.onImageDownloadHelperListener() {
                    @Override
                    public void onImageDownloaded() {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }

                        if (mReturnFromBackground) {
                            //show message!
                            verifyCP();

                        } else {
                            showLatest();
                            downloadCoverThumbsForAllContentPackagesForAllTokens();
                        }
                    }

                    @Override
                    public void onImageDownloadFailed(TWApiException exception) {
                        Log.e(TAG,"image download failed");
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                        }
                        // On failure the cover is not redrawn, and the background flag is cleared
                        // so the next refresh starts clean.
                        mReturnFromBackground = false;
                    }
                });
                imageDownloadHelper.downloadCoverThumbnail(coverId, latestCpId);
            } else if (mReturnFromBackground) {
                Log.d(TAG, "we have the latest cover >- verifyCP");
                verifyCP();
            } else {
                showLatest();
                downloadCoverThumbsForAllContentPackagesForAllTokens();
            }
        } else {
            Log.e(TAG, "no latest CP available!");
            showLatest();
        }
    }

    /**
     * Fans the per-token thumbnail download out over every stored token.
     */
    private void downloadCoverThumbsForAllContentPackagesForAllTokens() {
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        for (String downloadToken : downloadTokens) {
            downloadCoverThumbsForAllContentPackages(downloadToken);
        }
    }

    /**
     * Starts one thumbnail request per package of the given token. No listener is attached, so
     * nothing here reacts to their completion or failure.
     */
    private void downloadCoverThumbsForAllContentPackages(String downloadToken) {
        List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(this, downloadToken);
        for (ContentPackage cp : contentPackages) {
            int cpId = (int) cp.getContentPackageID();
            int coverId = cp.getThumbnailPublicationPageID();
            TWImageDownloadHelper imageDownloadHelper = new TWImageDownloadHelper(this);
            imageDownloadHelper.downloadCoverThumbnail(coverId, cpId);
        }
    }

    /**
     * Selects the newest package across all tokens. It clears the secondary-token flag because
     * this view counts as the main edition, and redraws only when the id changes. With current id
     * 12 and latest 15, the cover switches to 15; with latest 12 nothing is redone. With no
     * package at all, the id becomes 0 and a placeholder cover is shown.
     */
    private void showLatest() {
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        final ContentPackage contentPackage = ContentPackageHelper.latestContentPackageForDownloadTokens(getApplicationContext(), downloadTokens);
        if (contentPackage != null) {
            mSecondDownloadTokenActive = false;
            int latestCpId = (int) contentPackage.getContentPackageID();
            if (mCurrentContentPackageId != latestCpId) {
                mCurrentContentPackageId = latestCpId;
                Log.e(TAG, "SHOW LATEST " + latestCpId);
                showCover();
            } else {
                Log.e(TAG, "LATEST ALREADY OPEN!!");
            }
        } else {
            Log.e(TAG, "NO CP --> SHOW PLACEHOLDER COVER");
            mCurrentContentPackageId = 0;
            showCover();
        }
    }

    private void showCover() {
        showCover(true);
    }

    /**
     * Shows the cover for mCurrentContentPackageId and passes along its token's index in the token
     * list, which is -1 if the token is not in the list. A new fragment replaces the cover
     * container, and the container is hidden until onCoverReady makes it visible. An existing
     * fragment is updated in place. showBottomBar is false when a download is about to start.
     */
    private void showCover(boolean showBottomBar) {
        Log.d(TAG, "SHOW COVER " + showBottomBar);
        // Progress is put on any existing cover first, so the user sees activity while the cover
        // is rebuilt.
        showCoverProgress();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        int downloadTokenPosition = downloadTokens.indexOf(contentPackage.getDownloadToken());
        HtmlFragment coverFragment = (HtmlFragment) fm.findFragmentByTag(COVER_FRAGMENT);
        Log.e(TAG,"coverFragment " + coverFragment);
        boolean newFragment=false;
        if (coverFragment == null) {
            newFragment=true;
            coverFragment = HtmlFragment.newInstance((int)contentPackage.getContentPackageID(), 0, true, showBottomBar, contentPackage.getContentPackageDownloaded(), null, downloadTokenPosition);
            transaction.replace(R.id.cover_html_layout, coverFragment, COVER_FRAGMENT);
        } else {
            coverFragment.updateWithArguments((int) contentPackage.getContentPackageID(), 0, true, showBottomBar, contentPackage.getContentPackageDownloaded(), null, downloadTokenPosition);
        }

        //remove reader layouts for second Token
        if (mReaderBehindLayout != null) {
            mReaderBehindLayout.setVisibility(View.GONE);
            RelativeLayout rootReaderLayout = (RelativeLayout) findViewById(R.id.rootReaderLayout);
            rootReaderLayout.removeView(mReaderBehindLayout);
            mReaderBehindLayout = null;
            HtmlFragment readerFragment = (HtmlFragment) fm.findFragmentByTag(READER_FRAGMENT);
            transaction.remove(readerFragment);
        }

        transaction.commitAllowingStateLoss();
        if(newFragment) {
            View frontView = findViewById(R.id.cover_html_layout);
            // Hidden only for a newly created fragment, so an updated cover stays visible while it
            // reloads.
            frontView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Opens the tablet-optimized publication of the current package; an id of 0 means there is
     * none and nothing opens. It reports the open, then creates the reader fragment in a new
     * invisible container. The previous reader stays in place until onReady swaps the two. The
     * optional loading dialog is dismissed in onReady.
     */
    private void openReader(boolean showLoadingIndicator) {
        Log.e(TAG, "OPEN READER");
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this, mCurrentContentPackageId);
        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        ArrayList<String> downloadTokens = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext());
        int downloadTokenPosition = downloadTokens.indexOf(contentPackage.getDownloadToken());
        if (publicationId != 0) {
            if (showLoadingIndicator) {
                showLoadingReader(true);
            }
            TWGuaranteedHttpRequest guaranteedHttpRequest = new TWGuaranteedHttpRequest(this);
            guaranteedHttpRequest.reportOpenNewspaper(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mCurrentContentPackageId);

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

            HtmlFragment readerFragment = HtmlFragment.newInstance(mCurrentContentPackageId, publicationId, false, false, false, null, downloadTokenPosition);

            mReaderTempLayout = new FrameLayout(this);
            mReaderTempLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            READER_BEHIND_ID = new Random().nextInt(1000);
            mReaderTempLayout.setId(READER_BEHIND_ID);
            mReaderTempLayout.setVisibility(View.INVISIBLE);
            RelativeLayout rootReaderLayout = (RelativeLayout) findViewById(R.id.rootReaderLayout);
            // Index 0 puts the new container below the existing children, so the current view
            // stays on top while the reader loads.
            rootReaderLayout.addView(mReaderTempLayout, 0);
            transaction.replace(READER_BEHIND_ID, readerFragment, READER_FRAGMENT);

            transaction.commitAllowingStateLoss();
        } else {
            Log.e(TAG,"publicationId IS ZEROOOOO!!");
        }
    }

    /**
     * Common entry point for the archive, the cover's download button and the replica reader. It
     * records the package and marks whether the package belongs to the secondary token; when no
     * secondary token is stored, equalsIgnoreCase(null) yields false. A downloaded package opens
     * in the reader. Otherwise the cover is shown without the bottom bar, and onCoverReady starts
     * the download.
     */
    public void openOrDownloadContentPackage(int id, boolean showLoadingIndicator) {
        if (mCurrentContentPackageId != id) {
            mCurrentContentPackageId = id;
        }
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(id, this);
        mSecondDownloadTokenActive = cp.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getSecondaryDownloadToken(getApplicationContext()));
        boolean downloaded = cp.getContentPackageDownloaded();
        if (downloaded) {
            openReader(showLoadingIndicator);
        } else {
            Log.e(TAG, "download");
            mDownloadAfterCoverOpen = true;
            showCover(false);
        }
    }

    /**
     * Redraws only when the deleted package is the one displayed; showCover then reads the
     * package's downloaded state again and removes any open reader.
     */
    private void refreshAfterDeletion(int cpId) {
        Log.e(TAG,"refreshAfterDeletion " + cpId);
        if (mCurrentContentPackageId == cpId) {
            showCover();
        }
    }

    /**
     * Shows progress on the cover, then hands the current package to the inherited downloadCP.
     */
    private void download() {
        showCoverProgress();
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mCurrentContentPackageId, this);
        downloadCP(cp);
    }

    private void showCoverProgress() {
        HtmlFragment coverFragment = getCoverFragment();
        if (coverFragment != null) {
            coverFragment.showDownloadProgress(true);
        }
    }

    @Override
    public void resetDownloadProgressStatus() {
        //show failed
        downloadFailed();
        super.resetDownloadProgressStatus();
    }

    @Override
    protected void startDownloadForContentPackage(ContentPackage contentPackage) {
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
        downloadHelper.setOnDownloadHelperListener(downloadListener);
        downloadHelper.setDownloadNightEdition(true);
        downloadHelper.startDownload(contentPackage);
    }

    @Override
    protected void payWallClosed() {
        downloadFailed();
    }

    @Override
    protected void downloadFailed() {
        HtmlFragment coverFragment = getCoverFragment();
        if (coverFragment != null) {
            coverFragment.showDownloadProgress(false);
        }
        showCover();
    }

    @Override
    protected void payWallOpened() {
        //show Progress
        Log.d(TAG, "paywall open");
        showCoverProgress();
    }

    @Override
    public void openHome(int downloadTokenPosition) {
        String downloadToken = TWPreferencesHelper.getAllDownloadTokens(getApplicationContext()).get(downloadTokenPosition);
        final ContentPackage contentPackage = ContentPackageHelper.latestContentPackageForDownloadTokens(getApplicationContext(), new ArrayList<String>() {{ add(downloadToken); }});
        if (contentPackage != null) {
            mCurrentContentPackageId = (int) contentPackage.getContentPackageID();
        }
        showCover(true);
    }

    @Override
    public void openArchive(int downloadTokenPosition) {
        Log.e(TAG,"openArchive " + downloadTokenPosition);
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Archive", "Click", "", 0);
        ArchiveActivity.startActivityForResult(this, downloadTokenPosition, ArchiveActivity.ARCHIVE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG,"requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
        if (requestCode == ArchiveActivity.ARCHIVE_REQUEST_CODE) {
            if (resultCode == ArchiveActivity.ARCHIVE_CP_OPEN) {
                if (data != null) {
                    int cpId = data.getExtras().getInt(ArchiveActivity.EXTRA_CONTENT_PACKAGE);
                    onCPSelected(cpId);
                }
            } else if (resultCode == ArchiveActivity.ARCHIVE_CP_DELETE) {
                if (data != null) {
                    for (int cpId : data.getIntegerArrayListExtra(ArchiveActivity.EXTRA_CONTENT_PACKAGES)) {
                        refreshAfterDeletion(cpId);
                    }
                }
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("login");
            Log.e(TAG,"fragment " + fragment);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void onCPSelected(int cpId) {
        // Selections from the archive show the loading dialog while the reader opens.
        openOrDownloadContentPackage(cpId, true);
    }

    @Override
    public void openSettings() {
        boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
        Log.d(TAG, "openSettings " + isDownloading);
        if (!isDownloading) {
            AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("Settings", "Click", "", 0);
            startActivity(new Intent(this, TWPreferencesActivity.class));
        }
    }

    @Override
    public void startDownload() {
        openOrDownloadContentPackage(mCurrentContentPackageId, true);
    }

    /**
     * Returns null when no reader fragment is attached.
     */
    public HtmlFragment getReaderFragment() {
        return (HtmlFragment) getSupportFragmentManager().findFragmentByTag(READER_FRAGMENT);
    }

    /**
     * Returns null before the first cover transaction commits.
     */
    public HtmlFragment getCoverFragment() {
        return (HtmlFragment) getSupportFragmentManager().findFragmentByTag(COVER_FRAGMENT);
    }

    @Override
    public void onReady() {
        Log.e(TAG,"onready!!");
        findViewById(R.id.cover_html_layout).setVisibility(View.GONE);
        if (mReaderTempLayout != null) {
            if (mReaderBehindLayout != null) {
                getSupportFragmentManager().beginTransaction().remove(mReaderFragment).commitAllowingStateLoss();
                RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rootReaderLayout);
                rootLayout.removeView(mReaderBehindLayout);
            }

            mReaderFragment = getReaderFragment();
            mReaderBehindLayout = mReaderTempLayout;
        }
        if (mReaderBehindLayout != null) {
            mReaderBehindLayout.setVisibility(View.VISIBLE);
        }
        showLoadingReader(false);
    }

    /**
     * Showing creates a new spinner dialog that cannot be cancelled and stores it in the shared
     * field. Hiding dismisses whatever dialog the field holds at that time.
     */
    private void showLoadingReader(boolean show) {
        if(show) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }
    }

    /**
     * Runs on the login broadcast; with no reader open there is nothing to update.
     */
    private void userLoggedIn() {
        //give HTML fragment info about subscription reference
        HtmlFragment htmlFragment = getReaderFragment();
        if (htmlFragment != null) {
            htmlFragment.getSubscriptionReference();
        }
    }

    @Override
    public void goBack() {

    }

    @Override
    public void categoryChanged(String category) {

    }

    @Override
    public void shareArticle(TWShareObject shareObject) {

    }

    @Override
    public void openUrl(String url) {
        Intent browserIntent = new Intent(this, TWWebviewActivity.class);
        browserIntent.putExtra(TWWebviewActivity.WEB_URL, url);
        startActivity(browserIntent);
    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> shareImages, int openIndex) {
        Log.d(TAG, "openImageViewer " + (shareImages != null ? shareImages.size() : 0));
        if (shareImages != null && shareImages.size() > 0) {
            Intent intent = new Intent(this, TWImageViewerActivity.class);
            intent.putExtra(TWImageViewerActivity.IMAGES, shareImages);
            intent.putExtra(TWImageViewerActivity.FROM_NIGHT_EDITION, true);
            intent.putExtra(TWImageViewerActivity.OPEN_INDEX, openIndex);
            startActivity(intent);
        }
    }

    @Override
    public void onCoverReady() {
        Log.e(TAG, "onCoverReady!");
        View frontView = findViewById(R.id.cover_html_layout);
        frontView.setVisibility(View.VISIBLE);
        if (mDownloadAfterCoverOpen) {
            mDownloadAfterCoverOpen = false;
            download();
        } else if (mOpenReaderAfterCover) {
            mOpenReaderAfterCover = false;
            openReader(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void openReplicaReader() {
        openOrDownloadContentPackage(mCurrentContentPackageId, false);
    }

    /**
     * Listener registered on the shared download helper by startDownloadForContentPackage.
     * Progress is cast to int, so 42.9 shows as 42. Only the end of the TO download opens the
     * reader; the general completion and PDF callbacks just log or do nothing.
     */
    protected final TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity>(this) {
        @Override
        public void onDownloadProgress(float progress, int count) {
            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.updateDownloadProgress((int) progress);
            }
        }

        @Override
        public void onDownloadFailed(TWApiException exception) {
            Log.e(TAG, "MAIN download failed");
            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.showDownloadProgress(false);
                coverFragment.showDownloadButton(true);
            }
            // The exception's message is shown when one is available; otherwise a generic failure
            // text is used.
            if (exception != null) {
                new TWToast(getApplicationContext(), exception.getMessage()).show();
            } else {
                new TWToast(DSAMainActivity.this, R.string.download_failed).show();
            }
        }

        @Override
        public void onDownloadCompleted() {
            Log.i(TAG, "download complete");

        }

        @Override
        public void onToDownloadComplete() {
            Log.i(TAG, "TO download complete");
            HtmlFragment coverFragment = getCoverFragment();
            if (coverFragment != null) {
                coverFragment.showDownloadProgress(false);
            }
            openReader(true);
        }

        @Override
        public void onPdfDownloadComplete() {

        }
    };

    @Override
    public void onBackPressed() {
        Log.e(TAG, "back! " + TWPreferencesHelper.getSecondaryDownloadToken(this) + " mSecondDownloadTokenActive " + mSecondDownloadTokenActive);
        if (TWPreferencesHelper.getSecondaryDownloadToken(this) != null && mSecondDownloadTokenActive) {
            Log.e(TAG,"go back to main!!");
            showLatest();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void sendLinksToClient(HtmlLinks links) {

    }

    @Override
    public void showSupplementWithPrefix(String supplementArticlePrefix) {

    }

    @Override
    public void getSupplementsNotOpenedValue() {

    }

    @Override
    public void openNextGenReader() {

    }

}
