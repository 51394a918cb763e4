/*
 * Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): builds the measurement
 * parameters of screen-view and event hits.
 */
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> params = new HashMap<>();

        protected T set(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            return (T) this;
        }

        /** Reads the utm_ campaign parameters of a URL into the hit. */
        public T setCampaignParamsFromUrl(String url) {
            // This stub reads only the five utm_ parameters; the library's version also reads
            // others, such as gclid and dclid.
            Uri uri = Uri.parse(url);
            set("&cn", uri.getQueryParameter("utm_campaign"));
            set("&cs", uri.getQueryParameter("utm_source"));
            set("&cm", uri.getQueryParameter("utm_medium"));
            set("&ck", uri.getQueryParameter("utm_term"));
            return set("&cc", uri.getQueryParameter("utm_content"));
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
