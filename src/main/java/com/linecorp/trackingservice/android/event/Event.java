/*
 * Base class for tracked events. The constructor snapshots the time, user id, mid, start time and
 * device info from the context. serialize merges the subclass's toJsonObject fields with these
 * common fields and returns UTF-8 JSON bytes. isImmediately sorts event types into two groups.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;
import com.linecorp.trackingservice.android.model.DeviceInfo;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {
    /**
     * Each code is the one-letter value written under "type" in the serialized payload.
     */
    public static enum Type {
        START("S"),
        RESUME("R"),
        PAUSE("P"),
        ACTIVITY("A"),
        CHANGE_USER("C"),
        LOG("L");

        public final String code;

        Type(String code) {
            this.code = code;
        }
    }

    public static final Charset CHARSET = Charset.forName("utf-8");

    public final long timestamp;
    public final Type type;
    public final String userId;
    public final String mid;
    public final long startTime;
    public final DeviceInfo deviceInfo;

    protected Event(Type type, TrackingServiceContext trackingServiceContext) {

        this.type = type;
        this.timestamp = System.currentTimeMillis();
        this.userId = trackingServiceContext.userId;
        this.mid = trackingServiceContext.mid;
        // A start time of zero or below in the context falls back to this event's own timestamp.
        this.startTime = trackingServiceContext.startTime > 0 ? trackingServiceContext.startTime : this.timestamp;
        this.deviceInfo = trackingServiceContext.deviceInfo;
    }

    /**
     * Returns null if building the JSON throws JSONException. The common keys are put after the
     * subclass data, so they replace any subclass key with the same name.
     */
    public byte[] serialize() {
        byte[] payloadBytes = null;
        try {
            JSONObject payload = this.toJsonObject();
            payload.put("type", this.type.code);
            payload.put("timestamp", this.timestamp);
            payload.put("tuid", this.userId);
            payload.put("tmid", this.mid);
            payload.put("startTime", this.startTime);

            // deviceInfo is dereferenced here, and only JSONException is caught, so a null
            // deviceInfo propagates as NullPointerException.
            payload.put("aVer", deviceInfo.appVersion);
            payload.put("pVer", deviceInfo.platformVersion);
            payload.put("mVer", deviceInfo.moduleVersion);

            payload.put("c", deviceInfo.countryCode);

            payloadBytes = payload.toString().getBytes(CHARSET);
        } catch (JSONException ignored) {
        }

        return payloadBytes;
    }

    /**
     * RESUME, ACTIVITY, CHANGE_USER and LOG return true; START, PAUSE and any other type return
     * false.
     */
    public boolean isImmediately() {
        switch (this.type) {
            case RESUME:
            case ACTIVITY:
            case CHANGE_USER:
            case LOG:
                return true;
            case START:
            case PAUSE:
            default:
                return false;
        }
    }

    protected abstract JSONObject toJsonObject() throws JSONException;
}
