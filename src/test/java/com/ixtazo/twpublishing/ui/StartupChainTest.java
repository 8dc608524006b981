/*
 * Runs the startup chain through Robolectric against a stub server that is started anew for each
 * test and stopped after it. The chain's network steps end off the main thread, so nextStarted()
 * polls the shadow application for the next started activity instead of reading it once. The tests
 * follow a first start on a phone and on a large screen, an offline start, and failures of single
 * server calls. They check the stored region preferences, the region the server recorded for the
 * user and the server's request log.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.stub.StubServer;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The startup chain from the launcher to a home screen, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StartupChainTest {
    /**
     * Kept as a plain Application; it is cast to TWApplication only where the database session is
     * needed.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        // Each poll consumes the next queued start. The lambda keeps what it got in next[0]
        // because captured locals must be effectively final.
        TestSupport.waitUntil("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void firstStartOnPhoneTakesFirstRegionAndOpensPhoneHome() throws Exception {
        FTStartupActivity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        // On a phone the first region is taken without asking, so the chain goes straight to the
        // phone home and finishes the startup screen.
        assertEquals(FTPhoneHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(startup.isFinishing());
        assertEquals("tw-north", TWPreferencesHelper.getDownloadToken(app));
        assertEquals("North", TWPreferencesHelper.getRegioName(app));
        // The server recorded the region for the user id the app stored under "UD_USER_ID".
        assertEquals("tw-north", server.userRegion(TWPreferencesHelper.getIntvalue(app, "UD_USER_ID")));
        assertEquals(3, ContentPackageHelper.getAllContentPackagesForDownloadToken(app, "tw-north").size());
        assertTrue(ContentPackageHelper.latestLiveNewsContentPackage(app).getContentPackageDownloaded());
    }

    @Test
    @Config(qualifiers = "large")
    public void firstStartOnTabletAsksForRegionThenOpensTabletHome() throws Exception {
        Robolectric.buildActivity(FTStartupActivity.class).setup();
        Intent regio = nextStarted();
        // On a large screen the chain stops at the region picker, and by then it has already
        // written the default reader HTML file.
        assertEquals(TWRegioActivity.class.getName(), regio.getComponent().getClassName());
        assertTrue(TWDownloadFileManager.getDefaultReaderHtmlFile(app).exists());

        TWRegioActivity regioActivity = Robolectric.buildActivity(TWRegioActivity.class, regio).setup().get();
        // The region list is the first child of the content root, so it is reached by position
        // rather than by id.
        final ListView list = (ListView) ((ViewGroup) regioActivity.findViewById(android.R.id.content)).getChildAt(0);
        // The regions arrive from the server asynchronously; position 1 is "South".
        TestSupport.waitUntil("the regions", () -> list.getCount() == 2);
        assertEquals("South", list.getItemAtPosition(1));
        list.performItemClick(list.getChildAt(1), 1, 1);

        Intent restart = nextStarted();
        // Choosing a region finishes the picker and restarts the startup activity; the intent
        // built here is replayed next.
        assertEquals(FTStartupActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(regioActivity.isFinishing());
        assertEquals("tw-south", TWPreferencesHelper.getDownloadToken(app));
        assertEquals("South", TWPreferencesHelper.getRegioName(app));
        assertEquals("tw-south", server.userRegion(TWPreferencesHelper.getIntvalue(app, "UD_USER_ID")));

        Robolectric.buildActivity(FTStartupActivity.class, restart).setup();
        // With a stored region, the restarted chain opens the tablet home.
        assertEquals(DSAMainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineStartClosesWithoutEditionAndOpensHomeWithOne() throws Exception {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FTStartupActivity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        assertTrue(startup.isFinishing());
        assertEquals("Niet mogelijk om de applicatie te openen. Controleer uw internetverbinding!", ShadowToast.getTextOfLatestToast());
        // Without a stored edition, the offline start only shows the connection message and opens
        // nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        TWPreferencesHelper.setDownloadToken(app, "tw-north");
        // An edition row for the stored token, not even marked downloaded, is enough for the
        // offline start to open the phone home.
        ContentPackage stored = new ContentPackage(102);
        stored.setDownloadToken("tw-north");
        stored.setContentPackagePublicationDate(new Date());
        ((TWApplication) app).daoSession.getContentPackageDao().insert(stored);
        startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        assertTrue(startup.isFinishing());
        assertEquals(FTPhoneHomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Neither offline start sent a single request to the server.
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void sessionErrorClosesStartupScreen() throws Exception {
        // A 500 on opening the session ends the chain with no next screen.
        server.setFailing("Session/SessionService.svc/json/Open_Session", 500);
        final FTStartupActivity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        TestSupport.waitUntil("the startup screen to close", startup::isFinishing);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedRegionProfileOrListStepOpensTheStoredEditionsOrCloses() throws Exception {
        String noEdition = app.getString(R.string.startup_error_no_contentpackage);
        for (String failing : new String[] {"Data/DataService.svc/GetRegios", "Session/SessionService.svc/json/Update_User_Profile"}) {
            // With no stored region, each listed call fails on its own turn, and the chain closes
            // with the no-edition message and leaves the token unset.
            server.setFailing(failing, 500);
            final FTStartupActivity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
            TestSupport.waitUntil("the startup screen to close after " + failing, startup::isFinishing);
            assertEquals(noEdition, ShadowToast.getTextOfLatestToast());
            assertNull(TWPreferencesHelper.getDownloadToken(app));
            // Status 0 lifts the failure before the next call is tried.
            server.setFailing(failing, 0);
        }

        TWPreferencesHelper.setDownloadToken(app, "tw-north");
        TWPreferencesHelper.setRegioName(app, "North");
        ContentPackage stored = new ContentPackage(102);
        stored.setDownloadToken("tw-north");
        stored.setContentPackagePublicationDate(new Date());
        ((TWApplication) app).daoSession.getContentPackageDao().insert(stored);
        // With a stored region and edition, a failing edition-list call still leads to the phone
        // home.
        server.setFailing("Data/DataService.svc/GetContentPackageList", 500);
        Robolectric.buildActivity(FTStartupActivity.class).setup();
        assertEquals(FTPhoneHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
