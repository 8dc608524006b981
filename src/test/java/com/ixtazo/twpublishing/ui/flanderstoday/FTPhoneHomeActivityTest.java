/*
 * Tests the phone home screen against the stub server. fillEditions() uses the real session, list
 * and live-news helpers to build the state a completed startup leaves, and open() builds the
 * activity and waits briefly for its tiles. shown() and choose() drive and read the fragment
 * container and the side menu. The tests cover the six category tiles and their thumbnails, menu
 * navigation, a category page's title, colour and script-driven sharing, and the refresh chain
 * after a return from the background. fillEditions() and inBackground() are public so the replica
 * reader tests can reuse them.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.api.parser.TWContentPackageDownloaderParser;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FTPhoneHomeActivityTest {

    /**
     * Tile captions in grid order; index i is the caption of grid child i.
     */
    private static final String[] TILES = {"POLITICS", "BUSINESS", "CURRENT AFFAIRS", "ART & LIVING", "INNOVATION", "EDUCATION"};

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        fillEditions(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * What the startup and the live-news check leave: the region "tw-north", a session, the
     * editions of the region and of live news, the live-news edition's package, teaser list and
     * thumbnails.
     */
    public static void fillEditions(final Context app) throws Exception {
        TWPreferencesHelper.setDownloadToken(app, "tw-north");
        new TWSessionHelper(app).openNewSession();
        // Blocks until a session id other than 0 is stored, so the list download below starts only
        // after the session is open.
        TestSupport.waitUntil("session", () -> TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID") != 0);
        // The list download runs on a worker thread while this thread waits for it, so the
        // editions are stored before the live-news check starts.
        inBackground(() -> {
            new TWContentPackageDownloaderParser(app).downloadContentpackageList("tw-north");
            return null;
        });
        // A one-element array lets the listener set the flag, since captured locals must be
        // effectively final.
        boolean[] checked = {false};
        FTLiveNewsUpdateHelper liveNews = new FTLiveNewsUpdateHelper(app);
        liveNews.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                checked[0] = true;
            }
        });
        liveNews.checkLatestLiveNews();
        TestSupport.waitUntil("live news", () -> checked[0]);
    }

    public static void inBackground(Callable<Object> work) throws Exception {
        // get() blocks until the work ends and rethrows any failure wrapped in an
        // ExecutionException.
        Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static FTPhoneHomeActivity open() throws Exception {
        FTPhoneHomeActivity activity = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup().get();
        // Gives the tile loading that follows setup time to finish.
        TestSupport.settle(200);
        return activity;
    }

    private static Fragment shown(FTPhoneHomeActivity activity) {
        // Runs pending main-thread work, including committed fragment transactions, so the lookup
        // finds the fragment just chosen.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void choose(FTPhoneHomeActivity activity, int position) {
        FTPhoneMenuFragment menu = (FTPhoneMenuFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment);
        ListView list = menu.getListView();
        // Clicks by position with no item view. The positions used here are 0 for home, 3 for a
        // category page, 9 for the replica download, 10 for the archive and 11 for settings.
        list.performItemClick(null, position, 0);
    }

    /** The teaser thumbnail a tile shows, null when it shows none. */
    private static String teaserImage(View tile) {
        Drawable image = ((ImageView) tile.findViewById(R.id.imgArticle)).getDrawable();
        // Reduces a tile's image to the file name it was decoded from, for example "3011.jpg", by
        // way of the shadow bitmap.
        return image == null ? null : new File(shadowOf(((BitmapDrawable) image).getBitmap()).getCreatedFromPath()).getName();
    }

    @Test
    public void homeShowsSixTilesWithTheirTeaserImages() throws Exception {
        FTPhoneHomeActivity activity = open();
        assertTrue(shown(activity) instanceof FTPhoneHomeFragment);
        GridView grid = (GridView) activity.findViewById(R.id.livenews_grid);
        assertEquals(6, grid.getChildCount());
        // CURRENT AFFAIRS and ART & LIVING have no teaser in the live-news edition, so their tiles
        // show no image.
        String[] images = {"3011.jpg", "3012.jpg", "3013.jpg", null, null, "3014.jpg"};
        for (int i = 0; i < 6; i++) {
            View tile = grid.getChildAt(i);
            assertEquals(TILES[i], ((TextView) tile.findViewById(R.id.txtLivenewsCategory)).getText().toString());
            // The caption is the failure message, naming the tile whose image is wrong.
            assertEquals(TILES[i], images[i], teaserImage(tile));
        }
    }

    @Test
    public void menuPositionsOpenTheirScreens() throws Exception {
        FTPhoneHomeActivity activity = open();
        choose(activity, 3);
        HtmlFragment page = (HtmlFragment) shown(activity);
        // Menu position 3 opens edition 301's page for publication 3011 in category "business",
        // with the phone reader file already on disk.
        assertEquals(301, page.getArguments().getInt(HtmlFragment.CONTENT_PACKAGE_ID));
        assertEquals(3011, page.getArguments().getInt(HtmlFragment.PUBLICATION_ID));
        assertEquals("business", page.getArguments().getString(HtmlFragment.CATEGORY));
        assertTrue(new File(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(activity, 301), "html/index_phone.html").exists());

        choose(activity, 9);
        assertEquals("TWReplicaDownloadFragment", shown(activity).getClass().getSimpleName());
        choose(activity, 10);
        assertTrue(shown(activity) instanceof TWArchiveListFragment);
        // The archive brings the action bar back with its title, and returning home hides the bar
        // again.
        assertEquals(activity.getString(R.string.archive), activity.getSupportActionBar().getTitle());
        choose(activity, 0);
        assertTrue(shown(activity) instanceof FTPhoneHomeFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
        choose(activity, 11);
        // Settings opens as a separate activity, not in the fragment container.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(TWPreferencesActivity.class.getName(), settings.getComponent().getClassName());
    }

    @Test
    public void categoryPageShowsItsTitleAndColourAndAsksItsPageForSharing() throws Exception {
        FTPhoneHomeActivity activity = open();
        GridView grid = (GridView) activity.findViewById(R.id.livenews_grid);
        // Tile 0 is POLITICS; its page sets the action bar title and a background made from that
        // category's tile drawable.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        HtmlFragment page = (HtmlFragment) shown(activity);
        assertEquals("POLITICS", activity.getSupportActionBar().getTitle());
        View bar = activity.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // The bar's background is read from the container's "mBackground" field by reflection.
        Drawable background = ReflectionHelpers.getField(bar, "mBackground");
        assertEquals(R.drawable.ft_tile_politics, shadowOf(background).getCreatedFromResId());

        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        ShareActionProvider share = (ShareActionProvider) menu.findItem(R.id.menu_share).getActionProvider();
        // The listener the activity set on the share provider is taken by reflection and called as
        // if the user had picked an email app.
        ShareActionProvider.OnShareTargetSelectedListener chosen = ReflectionHelpers.getField(share, "mOnShareTargetSelectedListener");
        Intent mail = new Intent(Intent.ACTION_SEND).setPackage("com.example.email");
        chosen.onShareTargetSelected(share, mail);
        WebView webView = (WebView) page.getView().findViewById(R.id.htmlWebview);
        // Choosing a target does not share yet: the activity first asks the page for its current
        // article through a javascript: URL.
        assertEquals("javascript:app.getSharingInfoForCurrentArticle()", shadowOf(webView).getLastLoadedUrl());
        // the page answers with its current article
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///index_phone.html",
                "{\"shareArticle\":{\"title\":\"Port traffic grows again\",\"url\":\"https://example.com/tw/301/3011\"}}", new JsResult(result -> { }));
        // The chosen app starts only after the page answers with a JavaScript alert holding a JSON
        // "shareArticle" object. The title and URL are then joined by a comma as the text.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.email", started.getPackage());
        assertEquals("Port traffic grows again, https://example.com/tw/301/3011", started.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void returnFromTheBackgroundRunsTheRefreshChainAndUpdatesTheTiles() throws Exception {
        ActivityController<FTPhoneHomeActivity> controller = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup();
        TestSupport.settle(200);
        // Live-news edition 302, with teasers for POLITICS and INNOVATION, becomes the newest.
        File editions = new File(server.getDataDir(), "editions.json");
        // Moves one publication time in the served editions.json later, so edition 302 becomes the
        // newest live news on the next list fetch.
        Files.write(editions.toPath(), read(editions).replace("2026-12-14T08:00:00", "2026-12-16T08:00:00").getBytes("UTF-8"));
        controller.pause();
        // Lets three seconds of looper time pass between the pause and the resume.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.resume();
        GridView grid = (GridView) controller.get().findViewById(R.id.livenews_grid);
        // The refresh runs in the background; the INNOVATION tile, index 4, switches to 302's
        // thumbnail once it is done.
        TestSupport.waitUntil("the INNOVATION teaser", () -> "3022.jpg".equals(teaserImage(grid.getChildAt(4))));
        List<String> requests = server.requests();
        // Two Open_Session requests, one at setup and one on resume, show that the refresh opened
        // a new session before it fetched the list and 302's teasers.
        assertEquals(2, Collections.frequency(requests, "Session/SessionService.svc/json/Open_Session"));
        assertTrue(requests.contains("Data/DataService.svc/GetContentPackageList/tw-north/5001/30"));
        assertTrue(requests.contains("Data/DataService.svc/GetTeaserList/302"));
        assertEquals("3021.jpg", teaserImage(grid.getChildAt(0)));
        // EDUCATION has no teaser in 302: its cell no longer shows 301's
        assertNull(teaserImage(grid.getChildAt(5)));
    }

    @Test
    public void returnFromTheBackgroundOverTheImageViewerRefreshesTheHome() throws Exception {
        FTPhoneHomeActivity home = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup().get();
        TestSupport.settle(200);
        TWContentItem image = new TWContentItem();
        image.setContentItemPath("missing.jpg");
        ArrayList<TWContentItem> images = new ArrayList<TWContentItem>(Collections.singletonList(image));
        // The image viewer opens over the home with one item whose file does not exist. Pausing
        // and resuming it must still start the refresh, which shows as a second session request.
        ActivityController<TWImageViewerActivity> viewer = Robolectric.buildActivity(TWImageViewerActivity.class,
                new Intent(home, TWImageViewerActivity.class).putExtra("images", images).putExtra("from_pdf", true)).setup();
        viewer.pause();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        viewer.resume();
        TestSupport.waitUntil("a new session", () -> Collections.frequency(server.requests(), "Session/SessionService.svc/json/Open_Session") == 2);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
