/*
 * Wraps one stored record as JSON text with a database id and a timestamp, and turns a batch into
 * a JSONArray for upload, marking records that don't parse as dirty so they are skipped.
 */
package com.linecorp.trackingservice.android.model;

import com.linecorp.trackingservice.android.util.Log;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Entry {
    private static final String TAG = "TrackingService." + Entry.class.getSimpleName();

    /**
     * -1 means not yet stored (isInserted tests > -1). entryId and dirty are volatile, so a write
     * on one thread is seen by others.
     */
    public volatile long entryId;
    public final long timestamp;
    private final String data;
    public volatile boolean dirty = false;

    public static final Charset CHARSET = Charset.forName("utf-8");
    public static final int MAX_ENTRY_DATA_SIZE = 1024 * 100;

    public Entry(long entryId, long timestamp, String data) {
        this.entryId = entryId;
        this.data = data;
        this.timestamp = timestamp;
    }

    /**
     * This timestamp is when the Entry was made, separate from any timestamp inside the JSON text.
     */
    public Entry(byte[] data) {
        this(System.currentTimeMillis(), data);
    }

    public Entry(long timestamp, byte[] data) {
        this(-1, timestamp, new String(data, CHARSET));
    }

    /**
     * dataString and jsonString return the same stored text.
     */
    public String dataString() {
        return data;
    }

    public String jsonString() {
        return data;
    }

    public boolean isInserted() {
        return entryId > -1;
    }

    /**
     * Skips dirty entries; each other string must parse as a non-empty JSON object to be added.
     * Strings "{\"a\":1}", "{}" and "x" give a one-element array, and the last two entries become
     * dirty, so later calls skip them without parsing again.
     */
    public static JSONArray toJSONArray(List<Entry> entries) {
        final JSONArray jsonArray = new JSONArray();

        for (Entry entry : entries) {
            if (entry.dirty) {
                continue;
            }

            final String entryString = entry.jsonString();
            try {
                final JSONObject obj = new JSONObject(new JSONTokener(entryString));
                if (obj.length() > 0) {
                    jsonArray.put(obj);
                } else {
                    entry.dirty = true;
                    Log.e(TAG, "entry object is invalid.");
                }
            } catch (Exception e) {
                entry.dirty = true;
                Log.w(TAG, "invalid bytes of event received. ignore it.", e);
            }
        }

        Log.d(TAG, "toJSONArray : " + jsonArray.length());
        return jsonArray;
    }
}
