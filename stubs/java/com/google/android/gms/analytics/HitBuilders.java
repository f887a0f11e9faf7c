// Stand-in for Google Analytics v4 (com.google.android.gms.analytics.HitBuilders): builds hit field maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the field maps that {@link Tracker#send} takes.
 */
public class HitBuilders {

    /**
     * An event hit: "&t"=event, category "&ec", action "&ea", label "&el".
     */
    public static class EventBuilder {
        private final Map<String, String> mFields = new HashMap<String, String>();

        public EventBuilder() {
            mFields.put("&t", "event");
        }

        /** Sets the event category. */
        public EventBuilder setCategory(String category) {
            mFields.put("&ec", category);
            return this;
        }

        /** Sets the event action. */
        public EventBuilder setAction(String action) {
            mFields.put("&ea", action);
            return this;
        }

        /** Sets the event label. */
        public EventBuilder setLabel(String label) {
            mFields.put("&el", label);
            return this;
        }

        /** A copy of the fields set so far. */
        public Map<String, String> build() {
            return new HashMap<String, String>(mFields);
        }
    }

    /**
     * A screen view hit: "&t"=screenview.
     */
    public static class AppViewBuilder {

        /** The screen view's fields. */
        public Map<String, String> build() {
            Map<String, String> fields = new HashMap<String, String>();
            fields.put("&t", "screenview");
            return fields;
        }
    }
}
