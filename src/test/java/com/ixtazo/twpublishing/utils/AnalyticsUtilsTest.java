/*
 * Checks that AnalyticsUtils calls end up as hits in the stub Tracker, which keeps them in memory.
 * After each call the test waits for the hit list to grow by one, then reads that hit's parameter
 * map.
 */
package com.ixtazo.twpublishing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUtilsTest {

    private static List<Map<String, String>> hitsAfter(Tracker tracker, int count) throws InterruptedException {
        // Polls for up to 5 seconds and runs the main looper's pending tasks between 10 ms sleeps.
        // On timeout it returns the shorter list, so the caller's get throws an index error
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (tracker.getHits().size() < count && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return tracker.getHits();
    }

    @Test
    public void eventsAndPageViewsReachTheTracker() throws Exception {
        AnalyticsUtils analytics = AnalyticsUtils.getInstance(RuntimeEnvironment.getApplication());
        Tracker tracker = AnalyticsUtils.getTracker(RuntimeEnvironment.getApplication());
        // Hits from earlier tests may already be stored in the shared tracker, so every position
        // is offset from this count.
        int before = tracker.getHits().size();

        analytics.trackEvent("Archive", "Click", "label", 0);
        Map<String, String> event = hitsAfter(tracker, before + 1).get(before);
        assertEquals("Archive", event.get("&ec"));
        assertEquals("Click", event.get("&ea"));
        assertEquals("label", event.get("&el"));

        analytics.trackPageView("Startup");
        Map<String, String> view = hitsAfter(tracker, before + 2).get(before + 1);
        // In the stub, "&cd" comes only from the screen name, which send copies onto each hit.
        assertEquals("Startup", view.get("&cd"));

        analytics.trackCustomDimensionWithPageView("Article", "Politics");
        Map<String, String> dimension = hitsAfter(tracker, before + 3).get(before + 2);
        assertEquals("Article", dimension.get("&cd"));
        // "&cd1" is the key HitBuilders uses for custom dimension index 1.
        assertEquals("Politics", dimension.get("&cd1"));
        // Expects a null context to give an instance other than the one obtained above.
        assertTrue(AnalyticsUtils.getInstance(null) != analytics);
    }
}
