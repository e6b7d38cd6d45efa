/*
 * An event of type CHANGE_USER with no fields of its own. The user id, mid and other common fields
 * come from the base class.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserEvent extends Event {
    private final static Type type = Type.CHANGE_USER;

    public ChangeUserEvent(TrackingServiceContext trackingServiceContext) {
        super(type, trackingServiceContext);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return new JSONObject();
    }
}
