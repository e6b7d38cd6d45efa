/*
 * Records which activity is shown. The name is trimmed and lowercased with Locale.US so it does
 * not vary with the device locale, and it is emitted under "activity" alongside the base fields.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityEvent extends Event {
    private final static Type type = Type.ACTIVITY;

    public final String activity;

    public ActivityEvent(TrackingServiceContext trackingServiceContext, String activity) {
        super(type, trackingServiceContext);
        this.activity = activity.trim().toLowerCase(Locale.US);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("activity", this.activity);

        return data;
    }
}
