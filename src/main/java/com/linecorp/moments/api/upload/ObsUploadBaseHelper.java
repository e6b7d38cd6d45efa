/*
 * Sends a built ObsUpload through the Volley file upload queue. It wraps the upload in an
 * ObsUploadRequest with a 30 second timeout and no retries. It checks the network first, so an
 * offline call fails at once instead of being queued.
 */
package com.linecorp.moments.api.upload;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.linecorp.moments.util.NetworkStateHelper;
import com.linecorp.moments.util.volley.MyVolley;
import com.linecorp.moments.util.volley.request.ObsUploadRequest;

public class ObsUploadBaseHelper {

    public static final int INITIAL_TIMEOUT_MS_FILE = 30000;
    /**
     * Zero retries means a timed-out upload is attempted only once.
     */
    public static final int MAX_NUM_RETRIES = 0;

    /**
     * When offline, the request's error delivery gets a NoConnectionError and null is returned, so
     * callers must allow a null result; otherwise the queue's add result is returned.
     */
    protected static <T> Request<T> executeRequest(Request<T> request) {
        Request<T> res = null;

        if (isNetworkUnAvailable()) {
            request.deliverError(new NoConnectionError());
        } else {
            res = MyVolley.getFileUploadQueue().add(request);
        }

        return res;
    }

    private static boolean isNetworkUnAvailable() {
        return !NetworkStateHelper.isNetworkAvailable();
    }

    public static <T> Request<T> execute(ObsUpload fileUpload) {
        Request<T> request = new ObsUploadRequest<T>(fileUpload);
        // Backoff multiplier 1 with no retries means the timeout stays at 30000 ms for the single
        // attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_FILE, MAX_NUM_RETRIES, 1));
        return executeRequest(request);
    }

}
