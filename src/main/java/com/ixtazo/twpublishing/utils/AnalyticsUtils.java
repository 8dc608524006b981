package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixtazo.twpublishing.R;

/**
 * Manages Google Analytics sending of page views
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";
    private static AnalyticsUtils sInstance;
    /**
     * Returned when the context is null. It holds no context, and its trackEvent and trackPageView
     * do nothing.
     */
    private static AnalyticsUtils sEmptyAnalyticsUtils = new AnalyticsUtils(null) {
        @Override
        public void trackEvent(String category, String action, String label, int value) {}
        @Override
        public void trackPageView(String path) {}
    };
    private static Tracker sTracker;

    private Context mApplicationContext;

    /**
     * The first non-null context creates the single instance. Later calls return that instance and
     * ignore their context.
     */
    public static AnalyticsUtils getInstance(Context context) {
        if (context == null) {
            return sEmptyAnalyticsUtils;
        }

        if (sInstance == null) {
            sInstance = new AnalyticsUtils(context);
        }
        return sInstance;
    }

    // Obtains the default tracking for Google Analytics
    // The tracking is initialized from the global_tracker xml resource
    public static synchronized Tracker getTracker(Context context) {
        // Only one tracker is ever created, and every instance shares it. The method is
        // synchronized, so concurrent first calls cannot create two.
        if (sTracker == null) {
            // The application context is used so the tracker never holds on to an activity.
            sTracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }

    private AnalyticsUtils(Context context) {
        if (context != null) {
            mApplicationContext = context.getApplicationContext();
            // Initialize the Google Analytics tracker
            sTracker = AnalyticsUtils.getTracker(mApplicationContext);
            Log.d(TAG, "Initializing Analytics");
        }
    }

    /**
     * this is for sending events in an async task
     */
    public void trackEvent(final String category, final String action, final String label,
                           final int value) {
        // The hit is sent on a background thread. Failures are only logged and never reach the
        // caller.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    sTracker
                            .send(new HitBuilders.EventBuilder()
                                    .setCategory(category)
                                    .setAction(action)
                                    .setLabel(label)
                                    .setValue(value)
                                    .build());
                    Log.d(TAG,
                            "Analytics trackEvent: " + category + " / " + action + " / " + label
                                    + " / " + value);
                } catch (Exception e) {
                    Log.w(TAG,
                            "Analytics trackEvent error: " + category + " / " + action + " / "
                                    + label + " / " + value, e);
                }
                return null;
            }

        }.execute();
    }

    /**
     * this is for sending pageViews in an async task
     */
    public void trackPageView(final String path) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The screen name is set on the shared tracker, so it stays in effect for
                    // later hits until it is set again.
                    sTracker.setScreenName(path);
                    sTracker.send(new HitBuilders.AppViewBuilder().build());
                    Log.d(TAG, "Analytics trackPageView: " + path);
                } catch (Exception e) {
                    Log.w(TAG, "Analytics trackPageView error: " + path, e);
                }
                return null;
            }

        }.execute();
    }

    /**
     * Helper function to send a pageview event to Google analytics including a
     * custom dimension
     *
     * @param pageView:
     *            the page view to send to analytics
     * @param customDimension:
     *            the String with the custom dimension
     */
    public void trackCustomDimensionWithPageView(final String pageView,
                                                 final String customDimension) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    sTracker.setScreenName(pageView);
                    // The custom dimension is always sent at index 1.
                    sTracker.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, customDimension).build());
                    Log.d(TAG, "Analytics trackCustomDimension " + customDimension + " pageview " + pageView);
                } catch (Exception e) {
                    // Failures here are logged at debug level, without the exception.
                    Log.d(TAG, "Analytics trackCustomDimension ERROR" + customDimension + " pageview " + pageView);
                }
                return null;
            }
        }.execute();
    }
}
