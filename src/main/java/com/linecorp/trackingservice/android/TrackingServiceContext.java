/*
 * Shared state for one tracking session: the identity ids and device info are fixed at
 * construction, while mid, userId and the two timestamps change later. startTime and sessionTime
 * stay zero until set, so the isStarted() and isSessionStarted() checks test for a positive value.
 */
package com.linecorp.trackingservice.android;

import com.linecorp.trackingservice.android.model.DeviceInfo;

public class TrackingServiceContext {

    public final String clientId;
    public final String deviceId;
    public final String serviceId;
    public final DeviceInfo deviceInfo;

    public String mid;
    public String userId;
    public long startTime;
    public long sessionTime;


    public TrackingServiceContext(String clientId, String deviceId, String serviceId, DeviceInfo deviceInfo) {
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
        this.deviceInfo = deviceInfo;
    }

    /**
     * Stamps the current wall-clock time in milliseconds, which makes isSessionStarted() true.
     */
    public void resetSessionTime() {
        sessionTime = System.currentTimeMillis();
    }

    public boolean isSessionStarted() {
        return sessionTime > 0;
    }

    public boolean isStarted() {
        return startTime > 0;
    }

    /**
     * Checks only the four final fields; mid and userId may still be null.
     */
    public boolean validate() {
        return deviceId != null && clientId != null && serviceId != null && deviceInfo != null;
    }

}
