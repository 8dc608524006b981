/*
 * Shows a three-tab archive screen where each tab is a grid of content packages chosen by a
 * download token from preferences, and hands the user's choice back to the calling activity as a
 * result. The action bar tabs and the ViewPager keep each other in step, and the pager adapter
 * creates one ArchiveFragment per page. A tap on a cell returns ARCHIVE_CP_OPEN with that package
 * id. A long press starts a multi-select action mode that collects packages into a shared list. A
 * delete then runs DeleteNewspapersTask off the main thread, which removes files and database rows
 * and clears the downloaded flags. After that, each deleted id is reported back with
 * ARCHIVE_CP_DELETE. The start/stop and resume/pause hooks pair calls to the analytics tracker and
 * to the application's transition timer.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.CustomArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports back to its caller only through setResult, using the result codes below instead of
 * RESULT_OK; leaving through the home button sets no result.
 */
public class ArchiveActivity extends SherlockFragmentActivity {

    /**
     * Integer extra holding the id of the package to open, or of the package most recently
     * deleted.
     */
    public static final String EXTRA_CONTENT_PACKAGE = "content_package";

    /** Every id deleted in this archive, beside the last one in EXTRA_CONTENT_PACKAGE. */
    public static final String EXTRA_CONTENT_PACKAGES = "content_packages";

    /**
     * Grows on every onContentPackageDeleted call and is never cleared while the activity lives.
     * Deleting package 5 and then package 9 sends [5, 9] in EXTRA_CONTENT_PACKAGES and 9 in
     * EXTRA_CONTENT_PACKAGE.
     */
    private final ArrayList<Integer> mDeletedContentPackages = new ArrayList<Integer>();

    /**
     * Private key for the starting tab index; only onCreate reads it.
     */
    private static final String EXTRA_ARCHIVE_ID = "archive_id";

    /**
     * Not referenced inside this class; a caller can pass it as the requestCode of
     * startActivityForResult.
     */
    public static int ARCHIVE_REQUEST_CODE = 10;

    /**
     * Result code given to setResult by onContentPackageSelected.
     */
    public static int ARCHIVE_CP_OPEN = 11;

    /**
     * Result code given to setResult by onContentPackageDeleted.
     */
    public static int ARCHIVE_CP_DELETE = 12;

    /**
     * current is the tab to show first (0 to 2). requestCode is handed back to the caller in
     * onActivityResult.
     */
    public static void startActivityForResult(Activity activity, int current, int requestCode) {
        Intent intent = new Intent(activity, ArchiveActivity.class);
        intent.putExtra(EXTRA_ARCHIVE_ID, current);
        activity.startActivityForResult(intent, requestCode);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(android.R.color.transparent);
        actionBar.setTitle(R.string.archive);

        // The pager and the tabs update each other: swiping selects the tab at the same index, and
        // picking a tab moves the pager. This works only because tab index equals page index.
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        ViewPager.SimpleOnPageChangeListener simpleOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                actionBar.setSelectedNavigationItem(position);
            }
        };
        pager.setOnPageChangeListener(simpleOnPageChangeListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The adapter builds an ArchiveFragment for each page on demand.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(fragmentManager);
        pager.setAdapter(viewPagerAdapter);

        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        // Tabs are added in the order magazine, itf, specials, which must match the token
        // ViewPagerAdapter.getItem picks per position: 0 primary, 1 secondary, 2 specials.
        ActionBar.Tab tab = actionBar.newTab().
                setText(getString(R.string.magazine)).
                setTabListener(tabListener);
        actionBar.addTab(tab);

        tab = actionBar.newTab().
                setText(getString(R.string.itf)).
                setTabListener(tabListener);
        actionBar.addTab(tab);

        tab = actionBar.newTab().
                setText(getString(R.string.specials)).
                setTabListener(tabListener);
        actionBar.addTab(tab);

        Intent intent = getIntent();
        // Without the extra it defaults to 0, the first tab.
        int current = intent.getIntExtra(EXTRA_ARCHIVE_ID, 0);

        // For index 2, the pager fires onPageSelected(2), which selects the third tab. That tab's
        // listener then asks for page 2 again, and nothing further happens. For index 0 the first
        // tab is already selected, because it was added first.
        pager.setCurrentItem(current);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closing here sets no result, so the caller gets the platform default
                // RESULT_CANCELED unless a delete already set one.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the tracker sees this screen's visible period.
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
        ((TWApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    /**
     * Inner, not static, so getItem can reach the activity's getApplicationContext.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Must equal the number of tabs added in onCreate, or a page would exist without a tab, or
         * a tab without a page.
         */
        final int PAGE_COUNT = 3;

        @Override
        public Fragment getItem(int position) {
            // Position 0 takes the primary token, 1 the secondary, and any other position the
            // specials token. FragmentPagerAdapter calls getItem only when the FragmentManager
            // holds no fragment for that position yet.
            String downloadToken = position == 0 ? TWPreferencesHelper.getDownloadToken(getApplicationContext()) : position == 1 ?
                    TWPreferencesHelper.getSecondaryDownloadToken(getApplicationContext()) : TWPreferencesHelper
                    .getSpecialsDownloadToken(getApplicationContext());
            return ArchiveFragment.newInstance(downloadToken);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }

    public void onContentPackageSelected(int id) {
        // The caller reads the chosen id from EXTRA_CONTENT_PACKAGE and distinguishes opening from
        // deleting by the result code.
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONTENT_PACKAGE, id);
        setResult(ArchiveActivity.ARCHIVE_CP_OPEN, intent);
        finish();
    }

    public void onContentPackageDeleted(int id) {
        // The id is appended before the Intent is built, so the list sent includes this id as
        // well. Each setResult replaces the previous one, so the caller sees the values from the
        // last call.
        mDeletedContentPackages.add(id);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONTENT_PACKAGE, id);
        intent.putIntegerArrayListExtra(EXTRA_CONTENT_PACKAGES, mDeletedContentPackages);
        setResult(ArchiveActivity.ARCHIVE_CP_DELETE, intent);
        finish();
    }



    /**
     * Static so the FragmentManager can recreate it with no outer instance; its state comes only
     * from the arguments Bundle.
     */
    public static class ArchiveFragment extends SherlockFragment {

        private static final String TAG = ArchiveFragment.class.getSimpleName();

        public static final String ARCHIVE_TITLE = "archive_title";

        private static final String DOWNLOAD_TOKEN = "download_token";

        /**
         * Read from the arguments in onCreateView; stays null if the arguments lack it, and that
         * null is passed on to ContentPackageHelper.
         */
        private String mDownloadToken;

        /**
         * Null when the host is not an ArchiveActivity, or after onDetach; every use checks it
         * first.
         */
        private ArchiveActivity mActivity;

        private ActionMode mActionMode;

        private GridView mGridView;

        /**
         * Created in onPreExecute and dismissed in onPostExecute of the delete task.
         */
        private ProgressDialog mDeleteDialog;

        /**
         * The token travels in the arguments Bundle, so it is still there when the system
         * recreates the fragment.
         */
        public static ArchiveFragment newInstance(String downloadToken) {
            ArchiveFragment f = new ArchiveFragment();

            Bundle args = new Bundle();
            args.putString(DOWNLOAD_TOKEN, downloadToken);
            args.putString(ARCHIVE_TITLE, "sf");
            f.setArguments(args);

            return f;
        }

        public void fireTrackerEvent(String action) {
            // Sends category "Archive", action "Click", the given label and value 0; getActivity
            // must be non-null, so call this only while attached.
            AnalyticsUtils.getInstance(getActivity().getApplicationContext())
                    .trackEvent("Archive", "Click", action, 0);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            // Any other host leaves mActivity null, so taps and deletes then report nothing.
            this.mActivity = activity instanceof ArchiveActivity ? ((ArchiveActivity) activity) : null;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            this.mActivity = null;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // attachToRoot is false because the ViewPager adds the page view itself.
            View view = inflater.inflate(R.layout.fragment_archive, container, false);

            if (getArguments() != null) {
                mDownloadToken = getArguments().getString(DOWNLOAD_TOKEN);
            }

            mGridView = (GridView) view.findViewById(R.id.gridview);
            // Tablets get three columns; otherwise the column count comes from the layout.
            if (TWUtils.isHoneycombTablet(mGridView.getContext())) {
                mGridView.setNumColumns(3);
            }

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                    // While a selection is active a tap toggles the cell's check. Otherwise it
                    // opens the package at that position, with the long id cast to int.
                    if (mActionMode != null) {
                        ((CheckableCellLayout) view).toggle();
                        ((CheckableCellLayout) view).invalidate();
                    } else {
                        CustomArchiveGridAdapter adapter = (CustomArchiveGridAdapter) mGridView.getAdapter();
                        ContentPackage cp = adapter.getItem(position);
                        if (mActivity != null) {
                            mActivity.onContentPackageSelected((int) cp.getContentPackageID());
                        }
                    }
                }
            });

            // In this mode a long press starts an action mode driven by ModeCheckedListener and
            // reports each check change to it.
            mGridView.setChoiceMode(android.widget.ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mGridView.setMultiChoiceModeListener(new ModeCheckedListener());

            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The grid is filled here and not in onCreateView because update needs getActivity,
            // which is set by now.
            update();
        }

        /**
         * Each call replaces the adapter with a new one over a fresh query. If the query throws
         * IllegalArgumentException, the error is printed and the grid keeps its previous adapter,
         * or none on the first call.
         */
        public void update() {
            try {
                Log.e(TAG, "update archive for downloadtoken " + this.mDownloadToken);
                List<ContentPackage> contentPackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), this.mDownloadToken);
                CustomArchiveGridAdapter adapter = new CustomArchiveGridAdapter(getActivity(), contentPackages);
                mGridView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        public void downloadOrOpenContentPackage(final ContentPackage cp, int index) {
            Log.e(TAG, "download " + cp.getContentPackageID());
        }

        private void deleteSelectedItems() {
            // The single null argument is ignored; the task takes contentPackagesToDelete when it
            // is made.
            new DeleteNewspapersTask().execute((Void) null);
        }

        /**
         * Filled by ModeCheckedListener. It is replaced with a new list, not cleared, when the
         * action mode ends and after a delete, so a running task keeps the list it captured.
         */
        ArrayList<ContentPackage> contentPackagesToDelete = new ArrayList<ContentPackage>();

        private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

            /**
             * Set only by a TWApiException in doInBackground and shown as a toast in
             * onPostExecute.
             */
            TWApiException mException;
            // Taken on the main thread: this delete's selection, and a context that stays valid
            // if the fragment detaches while the task runs.
            private final ArrayList<ContentPackage> mContentPackages = contentPackagesToDelete;
            private final Context mContext = getActivity().getApplicationContext();
            /**
             * Counts packages fully processed, in list order. After a failure on the third of five
             * packages it is 2, so subList(0, 2) lists exactly the finished ones.
             */
            private int mDeletedCount;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Indeterminate and not cancelable by the user, so the screen stays blocked until
                // onPostExecute dismisses it.
                mDeleteDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_newspaper), true);
                mDeleteDialog.show();
            }

            @Override
            protected Boolean doInBackground(Object... objects) {

                try {

                    // For each package: first each publication's files and rows, then the
                    // package's HTML5 directory, then its package-publication link rows, and last
                    // its downloaded flag.
                    for (final ContentPackage contentPackage : mContentPackages) {
                        int contentPackageId = (int) contentPackage.getContentPackageID();
                        //get publications
                        List<ContentPackagePublication> allPublications = contentPackage.getPublications();
                        if (allPublications != null) {
                            for (final ContentPackagePublication publication : allPublications) {
                                //delete publication files
                                File file = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), mContext);
                                // Files are removed before, and outside, the database transaction
                                // below.
                                TWUtils.deleteRecursive(file);
                                //delete related database objects
                                final TWApplication application = (TWApplication) mContext;
                                // Order inside the transaction: pages, page contents, then content
                                // items looked up through each content row, then the content rows
                                // themselves. Items must go before content because their ids are
                                // found from the content list queried here.
                                Runnable r = new Runnable() {
                                    @Override
                                    public void run() {
                                        //delete all related pages
                                        DeleteQuery<PublicationPage> publicationPageDeleteQuery = application.daoSession.getPublicationPageDao().queryBuilder()
                                                .where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                        // A bulk SQL delete that leaves cached entities in the
                                        // session, which is why the session is cleared at the end
                                        // of this runnable.
                                        publicationPageDeleteQuery.executeDeleteWithoutDetachingEntities();
                                        //delete all related pagecontent
                                        DeleteQuery<PublicationPageContent> pageContentDeleteQuery = application.daoSession.getPublicationPageContentDao().queryBuilder()
                                                .where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                        pageContentDeleteQuery.executeDeleteWithoutDetachingEntities();
                                        //delete all related content
                                        List<Content> contents = application.daoSession.getContentDao().queryBuilder()
                                                .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).list();
                                        for (Content c : contents) {
                                            DeleteQuery<ContentItem> contentItemDeleteQuery = application.daoSession.getContentItemDao().queryBuilder()
                                                    .where(ContentItemDao.Properties.ContentID.eq(c.getContentID())).buildDelete();
                                            contentItemDeleteQuery.executeDeleteWithoutDetachingEntities();
                                        }
                                        DeleteQuery<Content> contentDeleteQuery = application.daoSession.getContentDao().queryBuilder()
                                                .where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                        contentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                        //update related publiction download status
                                        ContentPackagePublicationDao contentPackagePublicationDao = application.daoSession.getContentPackagePublicationDao();
                                        // The publication row is kept with its downloaded flag set
                                        // to false; the link rows holding it are deleted later,
                                        // outside this transaction.
                                        publication.setDownloaded(false);
                                        contentPackagePublicationDao.update(publication);
                                        // Drops every cached entity in the session, including
                                        // those the bulk deletes above left stale.
                                        application.daoSession.clear();

                                    }
                                };
                                // runInTx runs the runnable in one database transaction, so one
                                // publication's deletes and flag update commit together.
                                application.daoSession.runInTx(r);

                            }
                        }

                        // Removes the package's HTML5 directory, found by package id, after all
                        // its publications are handled.
                        TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext, contentPackageId));

                        TWApplication application = (TWApplication) mContext;
                        //delete content package content package publication relation
                        DeleteQuery<ContentPackagePublication> contentPackageDeleteQuery = application.daoSession.getContentPackagePublicationDao().queryBuilder()
                                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackage.getContentPackageID())).buildDelete();
                        contentPackageDeleteQuery.executeDeleteWithoutDetachingEntities();

                        // The package row stays in the database, flagged as not downloaded. The
                        // count rises only after every step for this package has run.
                        contentPackage.setContentPackageDownloaded(false);
                        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
                        contentPackageDao.update(contentPackage);
                        mDeletedCount++;

                    }


                } catch (TWApiException e) {
                    // Only TWApiException ends the loop early. Packages handled before it keep
                    // their changes, and onPostExecute reports only those.
                    mException = e;
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                // Dismissed before any result is reported, because onContentPackageDeleted
                // finishes the activity.
                mDeleteDialog.dismiss();
                // onContentPackageDeleted adds each deleted id to the activity result and calls
                // finish on each pass.
                for(ContentPackage cp : mContentPackages.subList(0, mDeletedCount)) {
                    if(mActivity != null) {
                        mActivity.onContentPackageDeleted((int) cp.getContentPackageID());
                    }
                }

                // A new list resets the selection. notifyDataSetChanged redraws from the adapter's
                // existing package list; update is not called here.
                contentPackagesToDelete = new ArrayList<ContentPackage>();
                ((CustomArchiveGridAdapter) mGridView.getAdapter()).notifyDataSetChanged();

                // Uses the application context captured when the task was made, so the toast can
                // be shown even after the fragment detaches.
                if (mException != null) {
                    new TWToast(mContext, mException.getMessage()).show();
                }
            }

        }



        /**
         * Keeps contentPackagesToDelete in step with the grid's checked cells and starts the
         * delete from the action menu.
         */
        public class ModeCheckedListener implements AbsListView.MultiChoiceModeListener {

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // The grid clears its checks without reporting them, so the selection goes too.
                ArchiveFragment.this.contentPackagesToDelete = new ArrayList<ContentPackage>();
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // The subtitle is set here to the raw format string and replaced with the
                // formatted count on the first check change.
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.context_archive_menu, menu);
                mode.setTitle(R.string.archive_delete_title);
                mode.setSubtitle(R.string.archive_delete_subtitle);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, android.view.MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.menu_delete:
                        fireTrackerEvent("Remove");
                        // The task takes the current list when it is constructed, before
                        // mode.finish triggers onDestroyActionMode. Calling finish first would
                        // hand the task an empty list.
                        deleteSelectedItems();
                        mode.finish();
                        return true;
                    default:

                }
                // Unknown menu items are not consumed.
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // Comes from the grid's checked state, which also counts a checked package that
                // the download check below keeps out of the list.
                int selectCount = mGridView.getCheckedItemCount();
                // The archive_delete_subtitle string is used as a format with one integer
                // argument.
                mode.setSubtitle(String.format(getResources().getString(R.string.archive_delete_subtitle), selectCount));

                // Guards against a null list before the first add or remove.
                if (ArchiveFragment.this.contentPackagesToDelete == null) {
                    ArchiveFragment.this.contentPackagesToDelete = new ArrayList<ContentPackage>();
                }

                // getItem(position) returns the ContentPackage behind the changed cell.
                ContentPackage contentPackage = ((CustomArchiveGridAdapter) mGridView.getAdapter()).getItem(position);

                // the package that is currently downloading is never marked for deletion
                if (contentPackage.getContentPackageID() == ((TWApplication) ArchiveFragment
                        .this.getActivity().getApplicationContext()).getContentPackageIdDownloading() && ((TWApplication) ArchiveFragment
                        .this.getActivity().getApplicationContext()).isDownloading()) {
                    return;
                }

                // The list holds exactly the packages the user checked, apart from the one skipped
                // above. DeleteNewspapersTask takes it when the delete starts.
                if (checked) {
                    ArchiveFragment.this.contentPackagesToDelete.add(contentPackage);
                } else {
                    // remove drops the first element equal to this package; unchecking one that
                    // was never added leaves the list as it is.
                    ArchiveFragment.this.contentPackagesToDelete.remove(contentPackage);
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the framework the menu needed no update.
                return false;
            }
        }


    }
}
