/*
 * Outcome of one POST: either a transport exception or a status code with headers and body.
 * isSuccess decides whether the caller treats the send as done, and getStatusString gives text for
 * logs and exceptions.
 */
package com.linecorp.trackingservice.android.network;

import com.linecorp.trackingservice.android.util.Log;

import java.util.Map;

public class TrackingServiceNetworkResponse {
    private static final String TAG = "TrackingService." + TrackingServiceNetworkResponse.class.getSimpleName();

    private final TrackingServiceNetworkRequest networkRequest;
    private final int statusCode;
    private final Map<String, String> headerFields;
    private final String responseBody;
    private final Exception error;

    /**
     * Error responses carry status 0 and null headers and body.
     */
    public TrackingServiceNetworkResponse(TrackingServiceNetworkRequest networkRequest, Exception error) {
        this.networkRequest = networkRequest;

        this.statusCode = 0;
        this.responseBody = null;
        this.headerFields = null;
        this.error = error;
    }

    public TrackingServiceNetworkResponse(TrackingServiceNetworkRequest networkRequest, int statusCode, Map<String, String> headerFields, String responseBody) {
        this.networkRequest = networkRequest;

        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.headerFields = headerFields;
        this.error = null;
    }

    public boolean isSuccess() {
        if (error != null) {
            return false;
        }

        return checkStatusCode();
    }

    public Map<String, String> getHeaderFields() {
        return headerFields;
    }

    public String getBody() {
        return responseBody;
    }

    /**
     * Any 2xx succeeds, and 400 is also accepted with a warning, so Logger deletes a batch the
     * server rejected as malformed instead of resending it. Every other code, 3xx and 5xx
     * included, fails.
     */
    private boolean checkStatusCode() {
        if (statusCode >= 200 && statusCode < 300) {
            return true;
        }

        switch (statusCode) {
            case 400:
                Log.w(TAG, "bad request status received. some of event data may corrupted.; statusCode = " + statusCode);
                return true;
            default:
                Log.d(TAG, "[HttpError] statusCode = " + statusCode + " responseMessage : " + responseBody);
                return false;
        }
    }

    /**
     * An error is shown by its toString; otherwise the text is like "[HttpError] statusCode = 500,
     * responseBody : oops", without the body part when it is null.
     */
    public String getStatusString() {
        if (error != null) {
            return error.toString();
        } else {
            StringBuilder msg = new StringBuilder(128);
            msg.append("[HttpError]").append(" statusCode = ").append(statusCode);
            if (responseBody != null) {
                msg.append(", responseBody : ").append(responseBody);
            }

            return msg.toString();
        }
    }
}
