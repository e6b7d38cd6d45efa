/*
 * Holds one diagnostic record (error code, message, location) stamped with its creation time, and
 * turns it into UTF-8 JSON bytes for storage.
 */
package com.linecorp.trackingservice.android.log;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class LogEntry {
    public final Charset CHARSET = Charset.forName("utf-8");

    private final long timestamp;
    private final String errorCode;
    private final String message;
    private final String location;

    public LogEntry(String errorCode, String message, String location) {
        this.timestamp = System.currentTimeMillis();
        this.errorCode = errorCode;
        this.message = message;
        this.location = location;
    }

    /**
     * Builds an object with the four keys; a null location, which Logger allows, leaves "location"
     * out because put with a null value stores nothing. Returns null on JSONException, and callers
     * skip null.
     */
    public byte[] serialize() {
        byte[] bytes = null;
        try{
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("errorCode", errorCode);
            json.put("message", message);
            json.put("location", location);

            bytes = json.toString().getBytes(CHARSET);
        } catch (JSONException e) {
            return bytes;
        }

        return bytes;
    }
}
