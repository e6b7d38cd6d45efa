/*
 * Sends a request by POST and returns what came back.
 */
package com.linecorp.trackingservice.android.network;

public interface TrackingServiceNetworkClient {
    TrackingServiceNetworkResponse post(TrackingServiceNetworkRequest networkRequest) throws Exception;
}
