/*
 * Checks how TWContentPackageDownloaderParser merges a content package list into the greenDAO
 * database. The first test runs it against the stub server with packages already stored. The
 * second hands it a JSON list directly. The stored helper inserts a downloaded package of quality
 * "1" for token tw-north.
 */
package com.ixtazo.twpublishing.api.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.stub.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TWContentPackageDownloaderParserTest {

    private static ContentPackage stored(ContentPackageDao dao, long id, String name) {
        ContentPackage cp = new ContentPackage(id);
        cp.setDownloadToken("tw-north");
        cp.setContentPackageName(name);
        cp.setQuality("1");
        cp.setContentPackageDownloaded(true);
        dao.insert(cp);
        return cp;
    }

    @Test
    public void listMarksMissingUpdatesKnownAndInsertsNewWithChannelPrice() throws Exception {
        TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();
        ContentPackageDao dao = app.daoSession.getContentPackageDao();
        // 99 is absent from the sample list and 102 is in it, so these two rows cover the missing
        // case and the known case.
        stored(dao, 99, "gone from the server");
        stored(dao, 102, "old name");
        StubServer server = TestSupport.startServer();
        try {
            assertTrue(new TWContentPackageDownloaderParser(app).downloadContentpackageList("tw-north"));
        } finally {
            server.stop();
        }
        // Clearing the session drops its cached entities, so the loads below read the rows the
        // parser wrote rather than the objects inserted above.
        app.daoSession.clear();

        // A package no longer listed stays in the table, but its quality becomes "0".
        assertEquals("0", dao.load(99L).getQuality());
        ContentPackage known = dao.load(102L);
        assertEquals("North Daily 14 December", known.getContentPackageName());
        assertEquals("1", known.getQuality());
        assertTrue(known.getContentPackageDownloaded());
        // A known package keeps its downloaded flag and quality and takes the new name, but gets
        // no price. Only the newly inserted 101 carries one.
        assertNull(known.getContentPackagePrice());

        ContentPackage inserted = dao.load(101L);
        assertFalse(inserted.getContentPackageDownloaded());
        assertEquals("1", inserted.getQuality());
        assertEquals("tw-north", inserted.getDownloadToken());
        assertEquals("Subscription", inserted.getContentPackageStatus());
        assertEquals(10101, inserted.getThumbnailPublicationPageID());
        assertEquals("tw.edition.101", inserted.getContentPackageiTunesID());
        assertEquals("1.99", inserted.getContentPackagePrice());
        // Four rows: 99, 101, 102 and one more package from the sample list.
        assertEquals(4, dao.count());
    }

    @Test
    public void packageWithoutThumbnailIsStored() throws Exception {
        TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();
        JSONArray list = new JSONArray("[{\"ContentPackageId\": 105, \"ThumbnailId\": null, \"ContentPackageName\": \"North Extra\","
                + " \"ContentPackageFormat\": \"daily\", \"Status\": \"Free\", \"StoreProducts\": [],"
                + " \"PublicationDate\": \"2026-12-16T06:00:00\", \"ContentPackageExpirationDate\": \"2027-12-16T06:00:00\"}]");
        // Called directly, so no server is needed. A null ThumbnailId must not stop the package
        // from being stored, and it is stored as 0.
        assertTrue(new TWContentPackageDownloaderParser(app).contentpackageListFinished(list, "tw-north"));
        ContentPackage stored = app.daoSession.getContentPackageDao().load(105L);
        assertEquals("North Extra", stored.getContentPackageName());
        assertEquals(0, stored.getThumbnailPublicationPageID());
    }
}
