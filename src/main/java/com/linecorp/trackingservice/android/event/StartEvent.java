/*
 * A START event whose payload is built from deviceInfo.getDeviceInfo(). serialize then adds the
 * common keys on top of it.
 */
package com.linecorp.trackingservice.android.event;

import com.linecorp.trackingservice.android.TrackingServiceContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StartEvent extends Event {
    private final static Type type = Type.START;

    public StartEvent(TrackingServiceContext trackingServiceContext) {
        super(type, trackingServiceContext);
    }

    @Override
    protected JSONObject toJsonObject() throws JSONException {
        return new JSONObject(deviceInfo.getDeviceInfo());
    }

}
