/*
 * Stand-in for Google Play services' analytics HitBuilders, which is not available to this build.
 * Only the builders and members the app calls; they build plain maps with the Measurement
 * Protocol parameter names, and nothing is sent.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            mParams.put("&ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    public static class AppViewBuilder {

        private final Map<String, String> mParams = new HashMap<String, String>();

        public AppViewBuilder() {
            mParams.put("&t", "screenview");
        }

        public AppViewBuilder setCustomDimension(int index, String dimension) {
            mParams.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }
}
