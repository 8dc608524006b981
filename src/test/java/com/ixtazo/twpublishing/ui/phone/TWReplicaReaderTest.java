/*
 * Tests the phone replica reader inside the phone home activity, against the stub server. setUp()
 * clears the download helper singleton, starts the server and reuses
 * FTPhoneHomeActivityTest.fillEditions(). downloadReplica() fetches an edition's page images and
 * article data on a worker thread and waits for it. The tests check the archive list and which
 * screen each row opens, the download view's flow and what it stores, the header's category cells,
 * and how a tap on a page is matched to an article.
 */
package com.ixtazo.twpublishing.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TWReplicaReaderTest {

    private StubServer server;
    private TWApplication app;
    private FTPhoneHomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // the download helper of an earlier test's application
        ReflectionHelpers.setStaticField(TWDownloadHelper.class, "sInstance", null);
        server = TestSupport.startServer();
        app = (TWApplication) RuntimeEnvironment.getApplication();
        FTPhoneHomeActivityTest.fillEditions(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void downloadReplica(final int cpId) throws Exception {
        FTPhoneHomeActivityTest.inBackground(() -> {
            // Blocks until the publication download of the given edition has finished, so the test
            // sees its pages and files at once; the third argument is passed as null.
            TWDownloadHelper.downloadPdfPublication(app, ContentPackageHelper.contentPackageForContentPackageId(cpId, app), null);
            return null;
        });
    }

    private Fragment shown() throws Exception {
        // Lets fragment transactions and short background steps finish before the container is
        // read.
        TestSupport.settle(100);
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private TWReplicaReaderFragment openReader() throws Exception {
        activity = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup().get();
        activity.openReplicaReader();
        // The cast holds only when the reader can open at once; without a downloaded replica,
        // openReplicaReader shows the download view instead.
        return (TWReplicaReaderFragment) shown();
    }

    private static ArrayList<String> texts(View root, int id) {
        // Every child of the group must be a TextView; the list keeps the children's order.
        ArrayList<String> texts = new ArrayList<String>();
        ViewGroup group = (ViewGroup) root.findViewById(id);
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private static int background(ViewGroup cells, int index) {
        Drawable background = cells.getChildAt(index).getBackground();
        // The resource id the cell's background drawable was created from, as the shadow recorded
        // it.
        return shadowOf(background).getCreatedFromResId();
    }

    @Test
    public void archiveListShowsTheEditionsAndOpensTheReaderOrTheDownload() throws Exception {
        downloadReplica(101);
        activity = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup().get();
        activity.openArchive();
        ListView list = ((TWArchiveListFragment) shown()).getListView();
        // The list holds three editions of the region, newest first, and each row joins its name
        // and its long date as "[text1, text2]".
        assertEquals(3, list.getCount());
        String[] names = {"[North Daily 15 December, Tuesday 15 December 2026]", "[North Daily 14 December, Monday 14 December 2026]",
                "[North Daily 12 December, Saturday 12 December 2026]"};
        for (int i = 0; i < 3; i++) {
            ArrayList<String> row = new ArrayList<String>();
            row.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
            row.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString());
            assertEquals(names[i], row.toString());
        }
        // Row 0 is edition 101, downloaded above, so it opens the reader.
        list.performItemClick(null, 0, 0);
        assertTrue(shown() instanceof TWReplicaReaderFragment);
        // Row 1 has no replica on disk, so clicking it opens the download view.
        activity.openArchive();
        ((TWArchiveListFragment) shown()).getListView().performItemClick(null, 1, 0);
        assertTrue(shown() instanceof TWReplicaDownloadFragment);
    }

    @Test
    public void downloadViewDownloadsTheReplicaThenShowsItsPages() throws Exception {
        activity = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup().get();
        // Nothing is downloaded yet, so this shows the download view rather than the reader.
        activity.openReplicaReader();
        View download = shown().getView();
        download.findViewById(R.id.btnReplicaDownload).performClick();
        // The progress bar shows as soon as the download starts; the wait below ends when the
        // reader replaces the download view.
        assertEquals(View.VISIBLE, download.findViewById(R.id.progressReplicaDownload).getVisibility());
        TestSupport.waitUntil("the reader", () -> shown() instanceof TWReplicaReaderFragment);

        ViewPager pager = (ViewPager) shown().getView().findViewById(R.id.replica_pager);
        // Edition 101's publication 1012 has two pages, 10101 and 10102, and each gets a preview
        // file.
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(PublicationPageHelper.previewFilePathForPublicationPageID(1012, 10101, app).exists());
        assertTrue(PublicationPageHelper.previewFilePathForPublicationPageID(1012, 10102, app).exists());
        assertTrue(ContentHelper.filePathForContentItemId(1012, 1010112, app).exists());
        DaoSession db = app.daoSession;
        // The download stores four page contents, six content items with six mappings, and the
        // article texts.
        assertEquals(4, db.getPublicationPageContentDao().count());
        assertEquals(6, db.getContentItemDao().count());
        assertEquals(6, db.getContentItemMappingDao().count());
        assertEquals("Rail strike called off", ContentHelper.getContentForContentID(101012, app).getTitle());
        assertTrue(server.requests().contains("Data/DataService.svc/GetPublicationData/1012/5001/7001"));
    }

    @Test
    public void headerBarShowsThePageCategoriesWithTheirBackgrounds() throws Exception {
        downloadReplica(101);
        PublicationPage second = PublicationPageHelper.getPublicationPageForId(10102, app);
        // Before the reader opens, page 10102's category is changed to one with no header drawable
        // of its own.
        second.setCategory("Sport");
        app.daoSession.getPublicationPageDao().update(second);
        TWReplicaReaderFragment reader = openReader();
        View root = reader.getView();
        // The cells follow the pages in order and show their categories in upper case.
        assertEquals("[EDUCATION, SPORT]", texts(root, R.id.header_cells).toString());
        ViewGroup cells = (ViewGroup) root.findViewById(R.id.header_cells);
        // The current page's cell uses the "_active" drawable, and an unknown category falls back
        // to the categoryunknown drawables.
        assertEquals(R.drawable.header_education_active, background(cells, 0));
        assertEquals(R.drawable.header_categoryunknown, background(cells, 1));

        ((ViewPager) root.findViewById(R.id.replica_pager)).setCurrentItem(1);
        // Turning to page 1 moves the active drawable to the second cell.
        assertEquals(R.drawable.header_education, background(cells, 0));
        assertEquals(R.drawable.header_categoryunknown_active, background(cells, 1));
    }

    @Test
    public void tapOnAnArticleOpensItsImages() throws Exception {
        downloadReplica(101);
        TWReplicaReaderFragment reader = openReader();
        ViewPager pager = (ViewPager) reader.getView().findViewById(R.id.replica_pager);
        ImageView page = (ImageView) pager.getChildAt(0);
        Drawable image = page.getDrawable();
        // The middle of article 101011 (50, 150, 900 x 550 in page units of 1000 x 1400).
        float[] point = {500f * image.getIntrinsicWidth() / 1000, 425f * image.getIntrinsicHeight() / 1400};
        // The article's centre is 50 + 900 / 2 = 500 across and 150 + 550 / 2 = 425 down. It is
        // scaled from page units to the drawable's intrinsic size, and the image matrix then maps
        // it to view coordinates.
        page.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));

        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(TWImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The tapped article has an image, so the image viewer starts, marked as coming from the
        // replica. It gets that single image with its stored file path and the article's HTML.
        assertTrue(viewer.getBooleanExtra(TWImageViewerActivity.FROM_PDF, false));
        ArrayList<TWContentItem> images = (ArrayList<TWContentItem>) viewer.getSerializableExtra(TWImageViewerActivity.IMAGES);
        assertEquals(1, images.size());
        assertEquals(1010112, images.get(0).getContentItemId());
        assertTrue(new File(images.get(0).getContentItemPath()).exists());
        assertEquals(ContentHelper.filePathForContentItemId(1012, 1010112, app).getPath(), images.get(0).getContentItemPath());
        assertEquals("<p>Port traffic grows again. A short sample article of edition 101, page 1.</p>", images.get(0).getHtmlText());
    }

    @Test
    public void tapsOnAnEdgeOrOutsideOpenNothingAndTheNarrowerOfTwoArticlesWins() throws Exception {
        downloadReplica(101);
        TWReplicaReaderFragment reader = openReader();
        PublicationPage page = PublicationPageHelper.getPublicationPageForId(10101, app);
        // In page units, (50, 150) is the article's top-left corner, (950, 400) lies on its right
        // edge at 50 + 900, and (20, 20) lies outside; none of these taps opens anything.
        reader.openArticleAt(page, 50, 150);
        reader.openArticleAt(page, 950, 400);
        reader.openArticleAt(page, 20, 20);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Article 101012 (text only) laid inside article 101011 (which has an image).
        app.daoSession.getPublicationPageContentDao().insert(new PublicationPageContent(null, 101012, 1012, 10101, 400, 300, 200, 200));
        // The inserted article covers 400 to 600 across and 300 to 500 down, so the point (500,
        // 400) falls in both articles.
        reader.openArticleAt(page, 500, 400);
        ShadowLooper.idleMainLooper();
        // The narrower article 101012 wins; having no image, it opens a text dialog with its title
        // and text instead of the viewer.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog text = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rail strike called off", shadowOf(text).getTitle().toString());
        assertEquals("Rail strike called off. A short sample article of edition 101, page 1.", shadowOf(text).getMessage().toString().trim());
    }
}
