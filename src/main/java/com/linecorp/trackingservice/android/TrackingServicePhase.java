/*
 * Named server phases, each with a lower-case name.
 */
package com.linecorp.trackingservice.android;

import java.util.Locale;

public enum TrackingServicePhase {
    LOCAL("local"), ALPHA("alpha"), BETA("beta"), RC("rc"), RELEASE("release");

    private final String name;

    TrackingServicePhase(String s) {
        name = s;
    }

    /**
     * Upper-cases with Locale.ENGLISH, so "beta" maps to BETA; a null or unknown value falls back
     * to RELEASE.
     */
    public static TrackingServicePhase safetyValueOf(String value) {
        try {
            return valueOf(value.toUpperCase(Locale.ENGLISH));
        } catch (Exception e) {
            return RELEASE;
        }
    }

    public String getName() {
        return name;
    }
}
