/*
 * Checks the archiving of downloaded editions under Robolectric. stored() seeds an edition as
 * three linked traces: a content package row marked downloaded, one publication row and an empty
 * reader index file. kept() reads all three back and fails when they disagree, so an edition
 * counts only as wholly kept or wholly removed. The archive and the live-news check finish off the
 * main thread, so each test waits on a preference flag or a vanished file before it asserts. The
 * large-screen qualifier switches from the count limit to the day limit.
 */
package com.ixtazo.twpublishing.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Date;

/** Archiving of downloaded editions: by count (phone), by days (tablet) and of the live news. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveHelperTest {
    /**
     * One day in milliseconds; ages given to stored() are multiples of it, so 2 * DAY dates an
     * edition two days back from now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();

    /** A downloaded edition with its reader file and publication row. */
    private void stored(long id, String token, long age) throws Exception {
        ContentPackage cp = new ContentPackage(id);
        cp.setDownloadToken(token);
        cp.setContentPackagePublicationDate(new Date(System.currentTimeMillis() - age));
        cp.setContentPackageDownloaded(true);
        app.daoSession.getContentPackageDao().insert(cp);
        // The publication row's id is id * 10 + 1, so edition 101 gets row 1011 and every edition
        // gets one distinct row tied to it.
        app.daoSession.getContentPackagePublicationDao().insert(new ContentPackagePublication(id * 10 + 1, id, "p", "TabletOptimized", true));
        // Both calls must return true. mkdirs returns false when the directory already exists, so
        // seeding one id twice fails here, and && then skips creating the file.
        assertTrue(index(id).getParentFile().mkdirs() && index(id).createNewFile());
    }

    private File index(long id) {
        return new File(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(app, (int) id), "html/index.html");
    }

    /** Files, publication rows and the downloaded mark of the edition, as read from disk and database. */
    private boolean kept(long id) {
        boolean downloaded = app.daoSession.getContentPackageDao().queryBuilder().where(ContentPackageDao.Properties.ContentPackageID.eq(id),
                ContentPackageDao.Properties.ContentPackageDownloaded.eq(true)).count() == 1;
        long rows = app.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(id)).count();
        // The row count and the index file must follow the downloaded mark, so an archive that
        // removed only part of an edition fails here instead of returning a mixed answer.
        assertEquals(downloaded, rows == 1);
        assertEquals(downloaded, index(id).exists());
        return downloaded;
    }

    /** Editions 101 to 103 of tw-north downloaded, newest first, with two to keep. */
    private void northEditionsKeepingTwo() throws Exception {
        TWPreferencesHelper.setDownloadToken(app, "tw-north");
        TWPreferencesHelper.saveIntValue(app, 2, "pref_archive");
        // Ages of one, two and four days make 101 the newest and 103 the oldest; with a limit of
        // two, only 103 is over the count.
        stored(101, "tw-north", DAY);
        stored(102, "tw-north", 2 * DAY);
        stored(103, "tw-north", 4 * DAY);
    }

    @Test
    public void countModeKeepsNewestDownloadedPerToken() throws Exception {
        northEditionsKeepingTwo();
        // Edition 401 is older than all three but has another token, so its survival shows the
        // limit is counted per token.
        stored(401, "tw-secondary", 10 * DAY);
        new ArchiveHelper(app).archiveContentPackages();
        // The wait ends when the "upgrade_to_102" preference turns true, which the test takes as
        // the end of the background run.
        TestSupport.waitUntil("the archive", () -> TWPreferencesHelper.getBooleanValue(app, "upgrade_to_102"));
        assertTrue(kept(101));
        assertTrue(kept(102));
        assertFalse(kept(103));
        assertTrue(kept(401));
    }

    @Test
    public void queuedDeletesKeepTheirOwnEditionsAndOnlyTheAutomaticOneSkipsTheLateNotice() throws Exception {
        northEditionsKeepingTwo();
        final int[] notices = new int[1];
        ArchiveHelper helper = new ArchiveHelper(app);
        helper.setOnArchiveHelperListener(new ArchiveHelper.onArchiveHelperListener() {
            @Override
            public void onArchived() {
                notices[0]++;
            }
        });
        // The paused executor holds every async task until runAll, so both archive requests are
        // queued before either one runs.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        helper.archiveContentPackages();
        helper.archiveContentPackage(app.daoSession.getContentPackageDao().load(101L));
        background.runAll();
        // Runs the main-thread steps posted by the finished tasks; the listener notices are
        // counted only after this.
        ShadowLooper.idleMainLooper();
        assertFalse(kept(101));
        assertTrue(kept(102));
        assertFalse(kept(103));
        assertEquals(2, notices[0]);
    }

    @Test
    @Config(qualifiers = "large")
    public void dayModeDeletesEditionsOlderThanTheSetting() throws Exception {
        TWPreferencesHelper.setDownloadToken(app, "tw-north");
        TWPreferencesHelper.saveBooleanValue(app, true, "upgrade_to_102"); // after the one-time "ds" clean-up
        stored(101, "tw-north", 13 * DAY);
        // At 13 and 15 days the two editions straddle the day limit in effect, so only 102 is past
        // it.
        stored(102, "tw-north", 15 * DAY);
        new ArchiveHelper(app).archiveContentPackages();
        TestSupport.waitUntil("the archive", () -> !index(102).exists());
        // Waiting on the file alone could stop early, so a short settle lets the rest of the run
        // finish before kept() compares all three traces.
        TestSupport.settle(200);
        assertTrue(kept(101));
        assertFalse(kept(102));
    }

    @Test
    public void liveNewsCheckArchivesOldEditionAndStoresNewOne() throws Exception {
        stored(302, "tw-livenews", 2 * DAY);
        final boolean[] finished = new boolean[1];
        FTLiveNewsUpdateHelper helper = new FTLiveNewsUpdateHelper(app);
        helper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                finished[0] = true;
            }
        });
        StubServer server = TestSupport.startServer();
        try {
            helper.checkLatestLiveNews();
            TestSupport.waitUntil("the live-news check", () -> finished[0]);
        } finally {
            server.stop();
        }
        // The listener marks the end of the check; the archive of 302 is waited for separately,
        // through its index file.
        TestSupport.waitUntil("the archive", () -> !index(302).exists());
        TestSupport.settle(200);
        assertFalse(kept(302));
        // Edition 301 must now be marked downloaded, with its phone reader page, its teaser list
        // and all four teaser thumbnails on disk.
        assertTrue(app.daoSession.getContentPackageDao().load(301L).getContentPackageDownloaded());
        assertTrue(new File(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(app, 301), "html/index_phone.html").exists());
        assertTrue(ContentPackageHelper.teaserListFileForContentPackageId(301, app).exists());
        for (String id : new String[]{"3011", "3012", "3013", "3014"}) {
            assertTrue(TWDownloadFileManager.getTeaserListThumbnailPathWithID(id, app).exists());
        }
    }
}
