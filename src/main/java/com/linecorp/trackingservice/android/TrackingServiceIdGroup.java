/*
 * Immutable holder of three id strings, set once in the constructor, with a readable toString for
 * logs.
 */
package com.linecorp.trackingservice.android;

/**
 * The identifiers the service was initialized with, handed out by TrackingService.getIdGroup().
 */
public class TrackingServiceIdGroup {
    public final String clientId;
    public final String deviceId;
    public final String serviceId;

    public TrackingServiceIdGroup(String clientId, String deviceId, String serviceId) {
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.serviceId = serviceId;
    }

    @Override
    public String toString() {
        // Values are printed unquoted, so a null id prints as the word null.
        return "TrackingServiceIdGroup{" +
                "clientId=" + clientId +
                ", deviceId=" + deviceId +
                ", serviceId=" + serviceId +
                '}';
    }
}
