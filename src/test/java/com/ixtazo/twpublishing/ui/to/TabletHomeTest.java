/*
 * Drives the tablet home activity against the stub server. Setup clears the download helper
 * singleton, opens a session for the tw-north region and copies the bundled reader page into
 * place. startHome then builds the home and waits until its cover fragment has a page URL. Page
 * commands are simulated by calling the web view's WebChromeClient.onJsAlert with JSON text, and
 * page loads by calling WebViewClient.onPageFinished. Each call is followed by idling the main
 * looper so that posted work runs. Tests check the server's recorded requests and reports, edition
 * state reloaded from the DAO session, started intents and shown dialogs. The controller field
 * keeps the last started home so that lifecycle helpers act on it.
 */
package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.adapter.CustomArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.ui.ArchiveActivity;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.HackyViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * The tablet home (DSAMainActivity on TWHomeBaseActivity) against the stub server: cover,
 * paywall, download, reader, the HTML page commands, sharing, the archive and the image viewer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large", shadows = TestSupport.ShadowPageWebView.class)
public class TabletHomeTest {

    /** The home, recording the one page command DSAMainActivity leaves empty. */
    public static class RecordingHome extends DSAMainActivity {
        /**
         * Each category passed to categoryChanged, in the order it arrived.
         */
        final List<String> categories = new ArrayList<String>();

        @Override
        public void categoryChanged(String category) {
            categories.add(category);
        }
    }

    private StubServer server;
    private Application app;
    private ActivityController<? extends DSAMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so TWDownloadHelper.getInstance builds a new helper for this test's
        // application instead of reusing one with an earlier test's listener and state.
        ReflectionHelpers.setStaticField(TWDownloadHelper.class, "sInstance", null);
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // The download token selects the region whose editions the home lists, and the region
        // change test later switches it.
        TWPreferencesHelper.setDownloadToken(app, "tw-north");
        TWPreferencesHelper.setRegioName(app, "North");
        new TWSessionHelper(app).openNewSession();
        // A nonzero user ID shows the session answer has been stored. Tests later use this ID to
        // set the server's free download count.
        TestSupport.waitUntil("session", () -> userId() != 0);
        // the default reader, as the startup copies it from the assets
        File reader = TWDownloadFileManager.getDefaultReaderHtmlFile(app);
        reader.getParentFile().mkdirs();
        // Files.copy without options throws if the target already exists, so this relies on each
        // test starting without the reader file. The try block closes the asset stream.
        try (InputStream in = app.getAssets().open("reader/index.html")) {
            Files.copy(in, reader.toPath());
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private int userId() {
        return TWPreferencesHelper.getIntvalue(app, "UD_USER_ID");
    }

    /**
     * Being generic lets a test start RecordingHome. The controller is kept for the pause, stop
     * and restart calls made later.
     */
    private <T extends DSAMainActivity> T startHome(Class<T> type) throws Exception {
        ActivityController<T> started = Robolectric.buildActivity(type).setup();
        controller = started;
        T home = started.get();
        // The cover fragment's view exists only after it is attached, so the wait checks both the
        // fragment and its page.
        TestSupport.waitUntil("cover", () -> home.getCoverFragment() != null && page(home.getCoverFragment()) != null);
        return home;
    }

    private DSAMainActivity startHome() throws Exception {
        return startHome(DSAMainActivity.class);
    }

    private static WebView webView(HtmlFragment fragment) {
        return (WebView) fragment.getView().findViewById(R.id.htmlWebview);
    }

    private static String page(HtmlFragment fragment) {
        // Returns null while the fragment has no view yet, so wait conditions can call it before
        // the layout exists.
        return fragment.getView() == null ? null : TestSupport.page(webView(fragment));
    }

    private static void pageFinished(HtmlFragment fragment) {
        // Passes the web view's current URL to onPageFinished, as a finished load would, and then
        // runs the work that the callback posted.
        shadowOf(webView(fragment)).getWebViewClient().onPageFinished(webView(fragment), page(fragment));
        ShadowLooper.idleMainLooper();
    }

    /** The page sends a command (an alert) from url. */
    private static void alert(HtmlFragment fragment, String url, String message) {
        // The JsResult gets a listener that does nothing. The url parameter lets a test send a
        // command from a page other than the fragment's own, as the last check of
        // pageCommandsReachTheHost does.
        shadowOf(webView(fragment)).getWebChromeClient().onJsAlert(webView(fragment), url, message, new JsResult(result -> { }));
        ShadowLooper.idleMainLooper();
    }

    private static void command(HtmlFragment fragment, String message) {
        // Uses the fragment's own page URL as the origin, which is the origin the home accepts
        // commands from.
        alert(fragment, page(fragment), message);
    }

    private void noFreeDownloads() {
        // Sets both the count the app has stored and the count on the server, so that neither side
        // allows a free download.
        TWPreferencesHelper.saveIntValue(app, 0, "UD_NUMBER_FREE_DOWNLOADS");
        server.setFreeDownloads(userId(), 0);
    }

    private ContentPackage edition(int id) {
        ((TWApplication) app).daoSession.clear();
        return ContentPackageHelper.contentPackageForContentPackageId(id, app);
    }

    private void waitForReader(DSAMainActivity home, String indexPage) throws Exception {
        TestSupport.waitUntil("reader", () -> home.getReaderFragment() != null && page(home.getReaderFragment()) != null);
        assertTrue(page(home.getReaderFragment()), page(home.getReaderFragment()).contains(indexPage));
        // The onReady command from the reader page is what hides the cover layout, which the next
        // line asserts.
        command(home.getReaderFragment(), "{\"onReady\":true}");
        assertEquals(View.GONE, home.findViewById(R.id.cover_html_layout).getVisibility());
    }

    @Test
    public void homeShowsThePlaceholderCoverWithoutEditionsAndThenTheLatestCover() throws Exception {
        File editions = new File(server.getDataDir(), "editions.json");
        byte[] all = Files.readAllBytes(editions.toPath());
        // An empty edition list makes the home fall back to the placeholder cover, whose URL names
        // package 0 in the default reader file.
        Files.write(editions.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        DSAMainActivity home = startHome();
        String placeholder = page(home.getCoverFragment());
        assertTrue(placeholder, placeholder.startsWith("file://" + TWDownloadFileManager.getDefaultReaderHtmlFile(app)));
        assertTrue(placeholder, placeholder.contains("#cover/package/0/"));
        // The first home is torn down before the edition list is restored and a second home is
        // started.
        controller.pause().stop().destroy();

        Files.write(editions.toPath(), all);
        home = startHome();
        assertTrue(page(home.getCoverFragment()), page(home.getCoverFragment()).contains("#cover/package/101/"));
        // The cover layout stays invisible until its page reports that it has finished loading.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.cover_html_layout).getVisibility());
        pageFinished(home.getCoverFragment());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cover_html_layout).getVisibility());
        assertTrue(TWDownloadFileManager.getContentPackageCoverThumbPathWithID(101, app).isFile());
    }

    @Test
    public void freeEditionFromTheArchiveDownloadsAndOpensTheReader() throws Exception {
        DSAMainActivity home = startHome();
        pageFinished(home.getCoverFragment());
        noFreeDownloads();
        // The command starts the archive for a result. receiveResult then acts as if the user
        // picked edition 102 there, which switches the cover to 102.
        command(home.getCoverFragment(), "{\"openArchive\":0}");
        ShadowActivity.IntentForResult archive = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(archive.intent, ArchiveActivity.ARCHIVE_CP_OPEN, new Intent().putExtra("content_package", 102));
        assertTrue(page(home.getCoverFragment()).contains("#cover/package/102/"));
        pageFinished(home.getCoverFragment());

        // Edition 102 downloads although no free downloads are left, and the reader opens at the
        // index page under the html5to directory.
        waitForReader(home, TWDownloadFileManager.getHtml5TODirectory(app) + "/102/html/index.html#package/102/pub/1021/");
        assertTrue(edition(102).getContentPackageDownloaded());
        TestSupport.waitUntil("report", () -> server.reports().size() == 1);
        // A single reading report is sent, naming the edition and the tablet reader type.
        assertEquals(102, server.reports().get(0).get("ContentPackageId").getAsInt());
        assertEquals("TabletOptimized", server.reports().get(0).get("ReaderType").getAsString());
    }

    @Test
    public void paidEditionOpensThePaywallAndALoginThereDownloadsIt() throws Exception {
        DSAMainActivity home = startHome();
        pageFinished(home.getCoverFragment());
        noFreeDownloads();
        // The second pageFinished call lets the home react to the reloaded cover page. Because the
        // edition is paid and no free downloads are left, the login dialog tagged login opens
        // instead of a download.
        command(home.getCoverFragment(), "{\"startDownload\":true}");
        pageFinished(home.getCoverFragment());

        DialogFragment login = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue(login.getDialog().isShowing());
        TestSupport.settle(300);
        // No publication list may be fetched before the user logs in.
        assertFalse(server.requests().toString().contains("GetPublications"));
        assertFalse(edition(101).getContentPackageDownloaded());

        ((EditText) login.getView().findViewById(R.id.txtEmail)).setText("reader@example.com");
        ((EditText) login.getView().findViewById(R.id.txtPassword)).setText("secret");
        // Logging in from that dialog continues the download, opens the reader and closes the
        // dialog.
        login.getView().findViewById(R.id.btnConfirm).performClick();
        waitForReader(home, "/html5to/101/html/index.html#package/101/pub/1011/");
        assertFalse(login.isAdded());
        assertTrue(edition(101).getContentPackageDownloaded());
    }

    @Test
    public void refusedDownloadShowsTheServersMessage() throws Exception {
        DSAMainActivity home = startHome();
        pageFinished(home.getCoverFragment());
        // the app still counts one free download, the server none
        server.setFreeDownloads(userId(), 0);
        command(home.getCoverFragment(), "{\"startDownload\":true}");
        pageFinished(home.getCoverFragment());
        TestSupport.waitUntil("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This edition is for subscribers. Log in with your subscription or buy the edition.", ShadowToast.getTextOfLatestToast());
        // A refused download must leave the application's downloading flag cleared.
        assertFalse(((TWApplication) app).isDownloading());
        assertFalse(edition(101).getContentPackageDownloaded());
        assertNull(home.getReaderFragment());
    }

    @Test
    public void downloadReportsRisingProgressBeforeItCompletes() throws Exception {
        startHome();
        // a package file of many blocks
        byte[] noise = new byte[100000];
        // The fixed seed writes the same 100000 bytes on every run.
        new Random(1).nextBytes(noise);
        Files.write(new File(server.getDataDir(), "packages/102/noise.bin").toPath(), noise);
        TWDownloadHelper helper = TWDownloadHelper.getInstance(app);
        // The same download runs once with each value of the night edition setting.
        for (boolean tabletOptimized : new boolean[] {true, false}) {
            List<Float> progress = new ArrayList<Float>();
            // Progress values are recorded as they arrive, with -1 added on failure and 1000 added
            // on completion as end markers.
            helper.setOnDownloadHelperListener(new TWDownloadHelper.onDownloadHelperListener<Activity>(null) {
                public void onDownloadProgress(float value, int count) {
                    progress.add(value);
                }

                public void onDownloadFailed(TWApiException e) {
                    progress.add(-1f);
                }

                public void onDownloadCompleted() {
                    progress.add(1000f);
                }

                public void onToDownloadComplete() {
                }

                public void onPdfDownloadComplete() {
                }
            });
            helper.setDownloadNightEdition(tabletOptimized);
            helper.startDownload(edition(102));
            TestSupport.waitUntil("download", () -> progress.contains(1000f) || progress.contains(-1f));
            assertTrue(progress.toString(), progress.stream().anyMatch(value -> value > 0 && value < 100));
            List<Float> rising = new ArrayList<Float>(new TreeSet<Float>(progress));
            // A TreeSet sorts and drops repeats, so the two lists are equal only if every value
            // rises strictly. For example [10.0, 50.0, 100.0, 1000.0] passes, while a repeated
            // 50.0 or a trailing -1 fails.
            assertEquals(rising, progress);
            // The last progress value before the completion marker must be exactly 100.
            assertEquals(100f, progress.get(progress.size() - 2), 0);
        }
    }

    private List<AlertDialog> newEditionDialogs() {
        List<AlertDialog> dialogs = new ArrayList<AlertDialog>();
        // Every dialog that getShownDialogs returns with the new-edition message is counted, so
        // the size shows how many times the question was asked.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && app.getString(R.string.new_edition_available_message)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }

    private void goToTheBackgroundAndBack() {
        controller.pause().stop();
        // Advancing the paused main looper by three seconds lets delayed work run, including the
        // work that sets wasInBackground. The assertion checks the flag before the home resumes.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(((TWApplication) app).wasInBackground);
        controller.start().resume();
    }

    /** The server publishes edition 104 of tw-north, newer than all others. */
    private void publishANewEdition() throws Exception {
        File editions = new File(server.getDataDir(), "editions.json");
        String all = new String(Files.readAllBytes(editions.toPath()), StandardCharsets.UTF_8);
        // The regex escapes the bracket so that the new edition object is placed at the front of
        // the JSON array.
        Files.write(editions.toPath(), all.replaceFirst("\\[", "[{\"ContentPackageId\": 104, \"DownloadToken\": \"tw-north\","
                + " \"ContentPackageName\": \"North Daily 16 December\", \"ContentPackageFormat\": \"daily\", \"Status\": \"Subscription\","
                + " \"PublicationDate\": \"2026-12-16T06:00:00\", \"ContentPackageExpirationDate\": \"2027-12-16T06:00:00\","
                + " \"ThumbnailId\": 10101, \"Publications\": []},").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void returnFromTheBackgroundWithANewEditionAsksOnce() throws Exception {
        DSAMainActivity home = startHome();
        pageFinished(home.getCoverFragment());
        publishANewEdition();

        goToTheBackgroundAndBack();
        TestSupport.waitUntil("new edition dialog", () -> newEditionDialogs().size() == 1);
        // Accepting the question switches the cover to edition 104 and starts its download, and
        // the test waits for that download to end.
        newEditionDialogs().get(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(page(home.getCoverFragment()).contains("#cover/package/104/"));
        TestSupport.waitUntil("download ended", () -> !((TWApplication) app).isDownloading());

        // Only requests recorded after this point are searched, so the lists requested by the
        // first return from the background do not count.
        int lists = server.requests().size();
        goToTheBackgroundAndBack();
        TestSupport.waitUntil("lists again", () -> server.requests().subList(lists, server.requests().size()).toString()
                .contains("GetContentPackageList/tw-specials"));
        TestSupport.settle(300);
        // The second return lists the editions again but must not ask about the same new edition
        // again.
        assertEquals(1, newEditionDialogs().size());

        // a region change in the settings afterwards switches the cover
        TWPreferencesHelper.setDownloadToken(app, "tw-south");
        // A pause and resume is enough for the home to notice the changed download token and show
        // the south region's cover.
        controller.pause().resume();
        TestSupport.waitUntil("the south cover", () -> page(home.getCoverFragment()).contains("#cover/package/201/"));
    }

    @Test
    public void failedCoverThumbnailClosesItsProgressDialog() throws Exception {
        // Every page image request fails with status 500, so the cover thumbnail cannot be
        // fetched.
        server.setFailing("Data/DataService.svc/GetPageImage", 500);
        Robolectric.buildActivity(DSAMainActivity.class).setup();
        List<Dialog> progress = new ArrayList<Dialog>();
        TestSupport.waitUntil("the progress dialog", () -> {
            // Progress dialogs are collected inside the condition because the dialog may only
            // appear after some waiting.
            ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof ProgressDialog).forEach(progress::add);
            return !progress.isEmpty();
        });
        assertEquals(app.getString(R.string.downloading_image), String.valueOf(shadowOf((AlertDialog) progress.get(0)).getMessage()));
        // The failed thumbnail download must close the dialog it opened.
        TestSupport.waitUntil("the failed thumbnail to close it", () -> !progress.get(0).isShowing());
    }

    @Test
    public void pageCommandsReachTheHost() throws Exception {
        RecordingHome home = startHome(RecordingHome.class);
        HtmlFragment cover = home.getCoverFragment();
        pageFinished(cover);

        command(cover, "{\"openArchive\":2}");
        ShadowActivity.IntentForResult archive = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ArchiveActivity.class.getName(), archive.intent.getComponent().getClassName());
        // The number given with openArchive becomes the archive_id extra.
        assertEquals(2, archive.intent.getIntExtra("archive_id", -1));
        assertEquals(ArchiveActivity.ARCHIVE_REQUEST_CODE, archive.requestCode);
        // A plain openArchive command, not written as JSON, opens the archive with ID 0.
        command(cover, "openArchive");
        assertEquals(0, shadowOf(home).getNextStartedActivityForResult().intent.getIntExtra("archive_id", -1));

        command(cover, "{\"openHome\":1}");
        assertTrue(page(cover).contains("#cover/package/401/"));

        command(cover, "{\"openUrl\":\"https://example.com/tw/101/101011\"}");
        // The intent the home started is used to build the web view activity, whose first content
        // child is the web view that loads the given URL.
        TWWebviewActivity web = Robolectric.buildActivity(TWWebviewActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        WebView webPage = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/tw/101/101011", TestSupport.page(webPage));

        command(cover, "{\"updateReaderPreference\":\"replica\"}");
        // The replica preference maps to the PDF download mode.
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModePDF, TWPreferencesHelper.getPreferedReaderVersion(app));
        command(cover, "{\"categoryChanged\":\"Sports\"}");
        assertEquals("[Sports]", home.categories.toString());

        alert(cover, "https://example.com/page.html", "{\"openArchive\":1}");
        // A command from a foreign page URL is ignored and starts nothing.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void sharingFillsTheTemplateFromThePageAndOffersTheSharedLink() throws Exception {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.email";
        mail.activityInfo.name = "com.example.email.Compose";
        // Registering an ACTION_SEND text handler gives the share chooser a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        DSAMainActivity home = startHome();
        // The article is shared twice, and each share must give the same result.
        for (int i = 0; i < 2; i++) {
            command(home.getCoverFragment(), "{\"shareArticle\":{\"title\":\"Port traffic grows again\",\"introduction\":\"Ships say \\\"more\\\".\","
                    + "\"url\":\"https://example.com/tw/101/101011\",\"imageFilename\":\"photo_101.png\",\"publicationPageId\":\"10101\"}}");
            TestSupport.waitUntil("chooser", () -> shadowOf(app).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("com.example.email", share.getPackage());
            assertEquals("Port traffic grows again", share.getStringExtra(Intent.EXTRA_SUBJECT));
            // The text is the introduction, a newline and the shared link. In the link the title
            // and description are URL-encoded, so the quotes become %22 and the spaces become plus
            // signs, followed by the image path and the page ID.
            assertEquals("Ships say \"more\". \nhttp://127.0.0.1:18089/shared/?description=Ships+say+%22more%22.&title=Port+traffic+grows+again"
                    + "&image=http://127.0.0.1:18089/webreader/data/101/NextGenData/photo_101.png&publication_page_id=10101",
                    share.getStringExtra(Intent.EXTRA_TEXT));
        }
        // the second share used the stored template
        assertEquals(1, server.requests().stream().filter(r -> r.contains("GetSharingTemplate")).count());
    }

    @Test
    public void sharedTitleKeepsItsQuotesAndTheCutLinkEndsOnAWholeCharacter() throws Exception {
        for (String packageName : new String[] {"com.facebook.katana", "com.example.email"}) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.packageName = packageName;
            target.activityInfo.name = packageName + ".Share";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        }
        // Replacing the NUL characters of an empty char[100] gives a string of 100 é characters,
        // each two bytes in UTF-8.
        String accents = new String(new char[100]).replace('\0', '\u00e9');
        DSAMainActivity home = startHome();
        command(home.getCoverFragment(), "{\"shareArticle\":{\"title\":\"Port \\\"traffic\\\" grows\",\"introduction\":\"" + accents + "\","
                + "\"url\":\"https://example.com/tw/101/101011\",\"imageFilename\":\"photo_101.png\",\"publicationPageId\":\"10101\"}}");
        TestSupport.waitUntil("chooser", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The second registered target arrives in EXTRA_INITIAL_INTENTS, and the subject checked
        // there keeps its quotes.
        Intent mail = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("Port \"traffic\" grows", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        for (Intent share : new Intent[] {facebook, mail}) {
            String link = share.getStringExtra(Intent.EXTRA_TEXT);
            // Adding 12 skips the text description= itself.
            String description = link.substring(link.indexOf("description=") + 12, link.indexOf("&title="));
            // The description is cut to 58 characters, which is 116 UTF-8 bytes or 348 encoded
            // characters. The decoded text is exactly 58 é characters, so the cut never splits an
            // encoded character.
            assertEquals(accents.substring(0, 58), URLDecoder.decode(description, "UTF-8"));
        }
    }

    private static GridView grid(ArchiveActivity archive, int tab) {
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>,
        // which is how a tab's grid is found here.
        return (GridView) archive.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)
                .getView().findViewById(R.id.gridview);
    }

    private static String editions(GridView grid) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Builds text such as [101, 102, 103] from the content package IDs in adapter order.
            ids.add(((CustomArchiveGridAdapter) grid.getAdapter()).getItem(i).getContentPackageID());
        }
        return ids.toString();
    }

    @Test
    public void archiveShowsEachTabsEditionsOpensOneAndDeletesTheSelected() throws Exception {
        DSAMainActivity home = startHome();
        // Puts editions 101 and 102 on the device so the archive has downloaded editions to open
        // and delete.
        TWDownloadHelper.downloadTabletOptimizedPackage(app, edition(101), null);
        TWDownloadHelper.downloadTabletOptimizedPackage(app, edition(102), null);
        command(home.getCoverFragment(), "{\"openArchive\":0}");
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;

        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) archive.findViewById(R.id.pager);
        // Each tab index gives the edition IDs its grid must show, in order.
        String[] tabs = {"[101, 102, 103]", "[401]", "[502, 501]"};
        for (int tab = 2; tab >= 0; tab--) {
            pager.setCurrentItem(tab);
            ShadowLooper.idleMainLooper();
            assertEquals(tabs[tab], editions(grid(archive, tab)));
        }
        // Position 1 of the first tab is edition 102, so the archive finishes with an open result
        // for 102.
        grid(archive, 0).performItemClick(null, 1, 0);
        assertTrue(archive.isFinishing());
        assertEquals(ArchiveActivity.ARCHIVE_CP_OPEN, shadowOf(archive).getResultCode());
        assertEquals(102, shadowOf(archive).getResultIntent().getIntExtra("content_package", 0));

        archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        GridView grid = grid(archive, 0);
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        // AbsListView keeps its multi-choice action mode in this private field. Its menu is used
        // to trigger the delete as the toolbar would.
        ActionMode mode = ReflectionHelpers.getField(grid, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_delete, 0);
        TestSupport.waitUntil("delete", archive::isFinishing);
        assertEquals(ArchiveActivity.ARCHIVE_CP_DELETE, shadowOf(archive).getResultCode());
        assertEquals(102, shadowOf(archive).getResultIntent().getIntExtra("content_package", 0));
        // Both selected editions lose their files, their downloaded flag and their publications.
        for (int id : new int[] {101, 102}) {
            assertFalse(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(app, id).exists());
            assertFalse(edition(id).getContentPackageDownloaded());
            assertTrue(edition(id).getPublications().isEmpty());
        }
    }

    @Test
    public void archiveDeletesOnlyTheLastSelectionAndFinishesAfterItsScreenIsGone() throws Exception {
        DSAMainActivity home = startHome();
        TWDownloadHelper.downloadTabletOptimizedPackage(app, edition(101), null);
        TWDownloadHelper.downloadTabletOptimizedPackage(app, edition(102), null);
        command(home.getCoverFragment(), "{\"openArchive\":0}");
        ActivityController<ArchiveActivity> archive = Robolectric.buildActivity(ArchiveActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup();
        GridView grid = grid(archive.get(), 0);
        grid.setItemChecked(0, true);
        ((ActionMode) ReflectionHelpers.getField(grid, "mChoiceActionMode")).finish();
        grid.setItemChecked(1, true);
        PausedExecutorService background = new PausedExecutorService();
        // The paused executor holds the delete's AsyncTask until runAll, so the archive can be
        // destroyed while the delete is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((ActionMode) ReflectionHelpers.getField(grid, "mChoiceActionMode")).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        archive.pause().stop().destroy();
        background.runAll();
        ShadowLooper.idleMainLooper();
        // Edition 101, whose selection was ended, stays downloaded.
        assertTrue(edition(101).getContentPackageDownloaded());
        assertFalse(edition(102).getContentPackageDownloaded());
        assertFalse(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(app, 102).exists());
    }

    /** The cover page of the downloaded edition 101 opens the image viewer on images (a JSON array) at index 1. */
    private ActivityController<TWImageViewerActivity> openImageViewer(DSAMainActivity home, String images) throws Exception {
        TWDownloadHelper.downloadTabletOptimizedPackage(app, edition(101), null);
        command(home.getCoverFragment(), "{\"openImageViewer\":{\"images\":" + images + ",\"index\":1}}");
        // The viewer is built from the intent the home started, so it receives the images and the
        // index from the command.
        ActivityController<TWImageViewerActivity> viewer = Robolectric.buildActivity(TWImageViewerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        return viewer;
    }

    @Test
    public void imageViewerForgetsDestroyedPagesAndFindsRestoredOnes() throws Exception {
        ActivityController<TWImageViewerActivity> viewer = openImageViewer(startHome(), "[{\"Id\":1,\"FileName\":\"photo_101.png\",\"Caption\":\"First\"},"
                + "{\"Id\":2,\"FileName\":\"photo_101.png\",\"Caption\":\"Second\"},{\"Id\":3,\"FileName\":\"photo_101.png\",\"Caption\":\"Third\"}]");
        HackyViewPager pager = (HackyViewPager) viewer.get().findViewById(R.id.imageViewPager);
        // Jumping straight to the last page takes page 0 out of the kept range, and the adapter
        // must then stop returning it.
        pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertNull(((TWImageViewerActivity.DSImageAdapter) pager.getAdapter()).getFragment(0));

        viewer.recreate();
        ShadowLooper.idleMainLooper();
        // After recreation the viewer is back at index 1, and the adapter finds the restored
        // fragment for that page.
        viewer.get().onConfigurationChanged(viewer.get().getResources().getConfiguration());
        pager = (HackyViewPager) viewer.get().findViewById(R.id.imageViewPager);
        assertEquals(1, pager.getCurrentItem());
        View page = ((TWImageViewerActivity.DSImageAdapter) pager.getAdapter()).getFragment(1).getView();
        assertEquals("Second", ((TextView) page.findViewById(R.id.captionTextView)).getText().toString());
    }

    @Test
    public void imageViewerShowsTheGivenImagesWithCaptionsAtTheGivenIndex() throws Exception {
        ActivityController<TWImageViewerActivity> opened = openImageViewer(startHome(), "[{\"Id\":1,\"FileName\":\"photo_101.png\",\"Caption\":\"First photo\"},"
                + "{\"Id\":2,\"FileName\":\"photo_101.png\",\"Caption\":\"Second <b>photo</b>\"}]");
        TWImageViewerActivity viewer = opened.get();
        HackyViewPager pager = (HackyViewPager) viewer.findViewById(R.id.imageViewPager);
        assertEquals(1, pager.getCurrentItem());
        TWImageViewerActivity.DSImageAdapter adapter = (TWImageViewerActivity.DSImageAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());
        // The markup in the second caption is removed, leaving only its text.
        String[] captions = {"First photo", "Second photo"};
        for (int i = 0; i < 2; i++) {
            View page = adapter.getFragment(i).getView();
            assertEquals(captions[i], ((TextView) page.findViewById(R.id.captionTextView)).getText().toString());
            assertNotNull(((ImageView) page.findViewById(R.id.imageView)).getDrawable());
        }

        // the viewer sees the return from the background; the home refreshes and offers the new edition
        publishANewEdition();
        // The index of the last session request so far lets the later check prove that a new
        // session was opened.
        int sessions = server.requests().lastIndexOf("Session/SessionService.svc/json/Open_Session");
        opened.pause();
        // Advancing the paused main looper by three seconds marks the app as gone to the
        // background while only the viewer is paused.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        opened.resume();
        TestSupport.waitUntil("new edition dialog", () -> newEditionDialogs().size() == 1);
        assertTrue(server.requests().lastIndexOf("Session/SessionService.svc/json/Open_Session") > sessions);
    }
}
