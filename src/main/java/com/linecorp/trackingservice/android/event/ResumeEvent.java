/*
 * A RESUME event that copies the context's sessionTime when it is constructed. It serializes that
 * value as "sessionTime" together with the common base fields.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeEvent extends Event {
    public final static Type eventTag = Type.RESUME;

    public final long sessionTime;

    public ResumeEvent(TrackingServiceContext trackingServiceContext) {
        super(eventTag, trackingServiceContext);
        this.sessionTime = trackingServiceContext.sessionTime;
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("sessionTime", this.sessionTime);

        return payload;
    }
}
