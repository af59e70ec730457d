/* Stand-in for Google Analytics' HitBuilders (obfuscated names as the app uses them). */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> hit = new LinkedHashMap<>();

        /** setCategory */
        public EventBuilder a(String category) {
            hit.put("category", category);
            return this;
        }

        /** setAction */
        public EventBuilder b(String action) {
            hit.put("action", action);
            return this;
        }

        /** setLabel */
        public EventBuilder c(String label) {
            hit.put("label", label);
            return this;
        }

        /** build */
        public Map<String, String> a() {
            return hit;
        }
    }
}
