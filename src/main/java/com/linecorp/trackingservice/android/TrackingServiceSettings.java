/*
 * Parses a JSON string into flush settings and a timestamp, keeping each value within a fixed
 * range. Missing fields, a missing flush object or text that fails to parse all yield defaults:
 * timestamp 0, size 1, interval 0, enabled true.
 */
package com.linecorp.trackingservice.android;

import org.json.JSONObject;
import org.json.JSONTokener;

class TrackingServiceSettings {
    private final long timestamp;
    private final int flushSize;
    private final int flushIntervalSec;
    private final boolean flushEnabled;

    public TrackingServiceSettings() {
        this(null);
    }

    public TrackingServiceSettings(String jsonString) {

        JSONObject jsonObject;
        try {
            // Any exception while parsing leaves an empty object, so every field below takes its
            // default.
            jsonObject = new JSONObject(new JSONTokener(jsonString));
        } catch (Exception e) {
            jsonObject = new JSONObject();
        }

        timestamp = jsonObject.optLong("timestamp", 0);

        // A missing or non-object "flush" entry becomes an empty object so the defaults still
        // apply.
        JSONObject flushJsonObject = jsonObject.optJSONObject("flush");
        if (flushJsonObject == null) {
            flushJsonObject = new JSONObject();
        }
        // Clamped to 1..200, e.g. 0 becomes 1 and 500 becomes 200.
        flushSize = Math.min(200, Math.max(1, flushJsonObject.optInt("size", 1)));
        // Clamped to 0..86400 seconds, one day, e.g. -5 becomes 0.
        flushIntervalSec = Math.min(60*60*24, Math.max(0, flushJsonObject.optInt("interval", 0)));
        flushEnabled = flushJsonObject.optBoolean("enabled", true);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getFlushSize() {
        return flushSize;
    }

    public int getFlushIntervalSec() {
        return flushIntervalSec;
    }

    public Boolean isFlushEnabled() {
        return flushEnabled;
    }

    @Override
    public String toString() {
        return "TrackingServiceSettings{"+
                "timestamp="+timestamp+
                ", size="+flushSize+
                ", interval="+flushIntervalSec+
                ", enabled="+flushEnabled+
                "}";
    }
}
