/*
 * A named custom event with optional string parameters. The name is trimmed and lowercased with
 * Locale.US. The parameters are nested as a JSON object under "eventParams".
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogEvent extends Event {
    private final static Type type = Type.LOG;

    public final String eventName;
    private final Map<String, String> eventParams;

    public LogEvent(TrackingServiceContext trackingServiceContext, String eventName, Map<String, String> eventParams) {
        super(type, trackingServiceContext);
        // A null eventName throws NullPointerException here.
        this.eventName = eventName.trim().toLowerCase(Locale.US);
        this.eventParams = eventParams;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("eventName", this.eventName);
        // A null or empty map leaves out the "eventParams" key entirely rather than writing an
        // empty object.
        if (eventParams != null && !this.eventParams.isEmpty()) {
            payload.put("eventParams", new JSONObject(this.eventParams));
        }

        return payload;
    }

}
