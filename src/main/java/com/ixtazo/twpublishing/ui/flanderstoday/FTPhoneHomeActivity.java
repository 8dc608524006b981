/*
 * Runs the phone home screen, which shows one fragment at a time in fragment_container: the live
 * news home, a category page in an HtmlFragment, the archive list or the replica reader. The menu
 * fragment and other child fragments drive these switches through the listener methods. A return
 * from the background, noticed either in onResume or by a broadcast, starts a chain of steps: open
 * a new session, download the content package list, check the latest live news, then update the
 * home fragment. Each step starts from the previous step's success callback. mLiveNewsOpen decides
 * whether the options menu carries the share action. Sharing takes two steps: the chosen target is
 * stored, then the current HtmlFragment is asked for the article, and the answer comes back
 * through shareArticle.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWPhoneBaseActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.TWShareObject;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;

public class FTPhoneHomeActivity extends TWPhoneBaseActivity implements FTPhoneMenuFragment.OnMenuSelectedListener, FTLiveNewsGridFragment.OnLiveNewsGridListener, HtmlFragment.OnHtmlFragmentListener {

    private static final String TAG = "FTPhoneHomeActivity";

    /**
     * The category fragment most recently created by openLiveNewsCategory; share requests go to
     * it.
     */
    private HtmlFragment mHtmlFragment;
    /**
     * Set to true when the home or a category opens and to false by resetActionBar;
     * onCreateOptionsMenu reads it to decide whether to inflate the share menu.
     */
    private boolean mLiveNewsOpen;
    /**
     * Created once and reused on every later return home, so updateLiveNewsGrid reaches the same
     * instance that is shown.
     */
    private FTPhoneHomeFragment mLiveNewsFragment;
    /**
     * Stays null until the user picks a share target; shareArticle does nothing while it is null.
     */
    private Intent mShareIntent;
    // A return from the background seen by the image viewer, which stops the transition timer first.
    private final BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the same refresh path as onResume, including its network check.
            refreshFromBackground();
        }
    };


    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("PhoneHome", "Click", label, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fragment_container);

        final ArchiveHelper archiveHelper = new ArchiveHelper(this);
        // Runs before the refresh receiver is registered and before the first fragment is shown.
        archiveHelper.archiveContentPackages();

        IntentFilter filter = new IntentFilter();
        // The action string comes from TWUtils, so the sender and this filter build it the same
        // way; the registration lasts until onDestroy.
        filter.addAction(TWUtils.actionRefreshFilter(getApplicationContext()));
        registerReceiver(mRefreshReceiver, filter);

        openLiveNewsHomeFragment();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mRefreshReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "HOME PHONE ON RESUME");

        TWApplication myApp = ((TWApplication) this.getApplication());

        // The application flag is read before stopActivityTransitionTimer is called; onPause
        // starts the timer again, so the two calls bracket each pause and resume.
        if (myApp.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            // stuff you want to do when actually returning from background
            refreshFromBackground();
        }

        myApp.stopActivityTransitionTimer();
    }

    public void refreshFromBackground() {
        Log.i(TAG, "activities REFRESH BACKGROUND!!");
        // Without a connection the refresh stops here, and nothing retries until the next resume
        // or broadcast.
        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            openNewSession();
        } else {
            Log.d(TAG, "no internet");
        }
    }

    /**
     * First step of the refresh chain; each refresh uses a fresh helper and listener.
     */
    private void openNewSession() {
        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                Log.d(TAG, "open new session finished");
                downloadContentPackageList();
            }

            // An API error ends the chain here: no package list download or grid update follows.
            @Override
            public void onApiException(TWApiException exception) {

            }
        });
        sessionHelper.openNewSession();
    }

    private void downloadContentPackageList() {
        Log.d(TAG, "downloadContentPackageList!");
        // The network is checked again because this runs later, from the session callback, when
        // the connection may have changed.
        if (TWUtils.haveNetworkConnection(this)) {
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                @Override
                public void onContentPackageListFinished() {
                    checkLatestTeaserList();
                }

                @Override
                public void onApiException(TWApiException exception) {

                }
            });
            contentPackageHelper.downloadContentPackageList();
        }
    }

    /**
     * Third step of the chain; openLiveNewsHomeFragment also calls it directly, so opening home
     * runs a check without the session and list steps.
     */
    private void checkLatestTeaserList() {
        Log.e(TAG, "checkLatestTeaserList!!");
        FTLiveNewsUpdateHelper liveNewsUpdateHelper = new FTLiveNewsUpdateHelper(this);
        liveNewsUpdateHelper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                Log.d(TAG, "onLiveNewsCheckFinished");
                updateLiveNewsGrid();
            }
        });
        liveNewsUpdateHelper.checkLatestLiveNews();
    }

    private void updateLiveNewsGrid() {
        Log.d(TAG,"update live news "+mLiveNewsFragment);
        // Null only until openLiveNewsHomeFragment first creates it; onCreate calls that method,
        // so it is normally set by the time callbacks arrive.
        if (mLiveNewsFragment != null) {
            mLiveNewsFragment.update();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
    }

    public void toggle(View v) {

    }

    @Override
    public void openLiveNewsHomeFragment() {
        // The check starts before the fragment is committed; its callback updates whatever
        // instance mLiveNewsFragment holds when it finishes.
        checkLatestTeaserList();

        mLiveNewsOpen = true;
        getSupportActionBar().hide();
        // The bar is reset to the plain light background while hidden, so a later show does not
        // keep a category tile.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_light_holo));
        if (mLiveNewsFragment == null) {
            mLiveNewsFragment = new FTPhoneHomeFragment();
        }
        // commitAllowingStateLoss lets the replace go through even after the state is saved, for
        // example when called from a callback, at the cost of not restoring it.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mLiveNewsFragment).commitAllowingStateLoss();
    }

    @Override
    public void openArchive(int archiveId) {
        // Clears the share menu and category colours before the archive list replaces the current
        // fragment; a new list fragment is created on each call.
        resetActionBar();
        getSupportActionBar().show();
        TWArchiveListFragment archiveListFragment = new TWArchiveListFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, archiveListFragment).commitAllowingStateLoss();
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent(this, TWPreferencesActivity.class);
        startActivity(intent);
    }

    @Override
    public void openNextGenReader() {

    }

    @Override
    public void openReplicaReader() {
        resetActionBar();
        getSupportActionBar().show();
        showReplicaReaderOrDownloadFragment(true);
    }

    @Override
    public void openLiveNewsCategory(FTLiveNewsPackage liveNewsPackage) {
        mLiveNewsOpen = true;
        // The menu is invalidated after the flag is set so that onCreateOptionsMenu runs again and
        // adds the share item.
        invalidateOptionsMenu();
        getSupportActionBar().show();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setupActionBarCategory(liveNewsPackage.getImageName());
        if (TWUtils.hasHoneycombMR1()) {
            // From Honeycomb MR1 on, the title view is the platform's own action_bar_title, found
            // by name; getIdentifier returns 0 when the name is absent, hence the check for a
            // value above 0. Older devices use the library's bundled title id.
            final int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title",
                    "id", "android");
            if (actionBarTitleId > 0) {
                TextView title = (TextView) findViewById(actionBarTitleId);
                if (title != null) {
                    // White title text goes over the category tile that setupActionBarCategory
                    // just set.
                    title.setTextColor(Color.WHITE);
                }
            }
        } else {
            TextView title = (TextView) findViewById(R.id.abs__action_bar_title);
            if (title != null) {
                title.setTextColor(Color.WHITE);
            }
        }

        ContentPackage latestCP = ContentPackageHelper.latestLiveNewsContentPackage(this);
        // The long package ID is narrowed to int for the bundle and for the publication lookup.
        int cpId = (int) latestCP.getContentPackageID();
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this, cpId);
        Bundle bundle = new Bundle();
        bundle.putBoolean(HtmlFragment.SHOW_COVER, false);
        bundle.putInt(HtmlFragment.CONTENT_PACKAGE_ID, cpId);
        bundle.putInt(HtmlFragment.PUBLICATION_ID, publicationId);
        bundle.putBoolean("showDownloadButton", false);
        if (liveNewsPackage.getPackageName() != null) {
            // The category argument is passed only when the package has a name; the display name
            // is mapped to its identifier first.
            bundle.putString(HtmlFragment.CATEGORY, FTTileCategoryMapper.getIdentiferForDisplayName(liveNewsPackage.getPackageName()));
        }
        // A new fragment replaces the field on every category open, so share requests always go to
        // the page being shown.
        mHtmlFragment = new HtmlFragment();
        mHtmlFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mHtmlFragment).commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // When no live news view is open the method returns false, and Android then shows no
        // options menu.
        boolean onMenu = false;
        if (mLiveNewsOpen) {
            getSupportMenuInflater().inflate(R.menu.detail_menu, menu);
            MenuItem actionItem = menu.findItem(R.id.menu_share);
            ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
            // The starting intent has only the text/plain type; the article text is added later in
            // shareArticle.
            actionProvider.setShareIntent(createShareIntent());
            actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                    Log.e("Share", "source: " + shareActionProvider + ", intent: " + intent);
                    // The chosen target intent is kept so shareArticle() can add the article text once
                    // the fragment supplies it.
                    mShareIntent = intent;
                    getShareInformation();
                    return true;
                }
            });
            onMenu = true;
        }
        return onMenu;
    }

    private void getShareInformation() {
        // This asks the fragment for the article; the answer arrives asynchronously through
        // shareArticle.
        mHtmlFragment.getSharingInfoForCurrentArticle();
    }

    private Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        return intent;
    }

    @Override
    public void shareArticle(TWShareObject article) {
        if (mShareIntent != null) {
            String textUrl = article.getUrl();
            String title = article.getTitle();
            // The extra text is the title, a comma and the URL; for example, title "T" and URL "U"
            // give "T, U".
            mShareIntent.putExtra(Intent.EXTRA_TEXT, title + ", " + textUrl);
            // The intent came from the chosen share target, so this opens that app directly rather
            // than a chooser.
            startActivity(mShareIntent);
        }
    }

    private void setupActionBarCategory(String category) {
        Resources resources = getResources();
        // The drawable name is "ft_tile_" plus the lowercased category; for example, "Politics"
        // looks up ft_tile_politics. A result of 0 means there is no such drawable, and the
        // current background stays.
        final int backgroundId = resources.getIdentifier("ft_tile_" + category.toLowerCase(), "drawable", getPackageName());
        if (backgroundId != 0) {
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(backgroundId));
        }
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ft_slide_icon_white));
        getSupportActionBar().setTitle(FTTileCategoryMapper.getDisplayNameForIdentifier(category));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    @Override
    public void startDownload() {

    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCoverReady() {

    }

    @Override
    public void openUrl(String url) {

    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> contentItems, int openIndex) {

    }

    @Override
    public void goBack() {

    }

    @Override
    public void openArchive() {
        // The menu's version without an argument opens the archive with id 0.
        openArchive(0);
    }

    @Override
    public void openHome(int homeId) {

    }

    @Override
    public void categoryChanged(String category) {
        // Category changes inside the HtmlFragment re-theme the action bar to match.
        Log.e(TAG, "categoryChanged " + category);
        setupActionBarCategory(category);
    }

    @Override
    public void sendLinksToClient(HtmlLinks htmlLinks) {

    }

    @Override
    public void showSupplementWithPrefix(String prefix) {

    }

    @Override
    public void getSupplementsNotOpenedValue() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionItem = true;
        switch (item.getItemId()) {
            // Only the home/up button is handled here, and only with an analytics event; it
            // returns true as handled. Other items go to the base class.
            case android.R.id.home:
                fireTrackerEvent("hamburger");
                break;
            default:
                isActionItem = super.onOptionsItemSelected(item);
        }
        return isActionItem;
    }

    private void resetActionBar() {
        // Clearing the flag and invalidating the menu removes the share item.
        mLiveNewsOpen = false;
        invalidateOptionsMenu();
        // Reverses openLiveNewsCategory's styling: black title text, the light holo background and
        // the dark slide icon.
        if (TWUtils.hasHoneycombMR1()) {
            final int actionBarTitleId = Resources.getSystem().getIdentifier(
                    "action_bar_title", "id", "android");
            if (actionBarTitleId > 0) {
                TextView title = (TextView) findViewById(actionBarTitleId);
                if (title != null) {
                    title.setTextColor(Color.BLACK);
                }
            }
        } else {
            TextView title = (TextView) findViewById(R.id.abs__action_bar_title);
            if (title != null) {
                title.setTextColor(Color.BLACK);
            }
        }
        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.drawable.abs__ab_solid_light_holo));
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ft_slide_icon));
    }
}
