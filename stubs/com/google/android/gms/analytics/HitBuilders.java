// Stand-in for Google Analytics for Android (com.google.android.gms.analytics.HitBuilders), not served.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Collects a hit's parameters under their measurement-protocol names.
     */
    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> fParams = new HashMap<String, String>();

        /**
         * Protected here, while the library's HitBuilder.set is public, so code outside the
         * builders cannot set raw parameters.
         */
        @SuppressWarnings("unchecked")
        protected final T set(String name, String value) {
            if (name != null) {
                fParams.put(name, value);
            }
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fParams);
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

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}
