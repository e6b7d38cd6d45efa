package com.linecorp.moments.api;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.Constants;
import com.linecorp.moments.util.NetworkStateHelper;
import com.linecorp.moments.util.volley.MyVolley;
import com.linecorp.moments.util.volley.request.GsonRequest;

import org.apache.http.entity.ContentType;

import jp.naver.common.android.notice.commons.StringUtils;

public class ApiBaseHelper {

    /**
     * Read once, when the first API call loads this class.
     */
    public static final String API_SERVER_DOMAIN = MomentsConfig.API_DOMAIN;

    public static final int INITIAL_TIMEOUT_MS = 15000;
    /**
     * Zero retries: likes, follows and feed creation must not be sent twice.
     */
    public static final int MAX_NUM_RETRIES = 0;

    protected static <T> Request<T> executeRequest(Request<T> request) {
        Request<T> res = null;

        // Offline requests never reach the queue. The error goes straight to the request, and null
        // is returned.
        if (isNetworkUnAvailable()) {
            request.deliverError(new NoConnectionError());
        } else {
            res = MyVolley.getRequestQueue().add(request);
        }

        return res;
    }

    private static boolean isNetworkUnAvailable() {
        return !NetworkStateHelper.isNetworkAvailable();
    }

    public static <T> Request<T> execute(ApiBuilder<T> apiBuilder) {
        // The session key while logged in, and the temporary key while registering; both can go
        // together, as with uploads.
        if (AccountHelper.isLogin()) {
            apiBuilder.addHeader(Constants.ACCESS_TOKEN, AccountHelper.getAuthKey());
        }
        if (StringUtils.isNotBlank(AccountHelper.getTempAuthKey())) {
            apiBuilder.addHeader(Constants.ACCESS_TOKEN_TEMP, AccountHelper.getTempAuthKey());
        }

        // The builder's content type, if any, is the Content-Type sent with the body.
        final ContentType contentType = apiBuilder.getContentType();
        Request<T> request = new GsonRequest<T>(apiBuilder) {
            @Override
            public String getBodyContentType() {
                return contentType != null ? contentType.toString() : super.getBodyContentType();
            }
        };
        // Backoff multiplier 1, so the timeout never grows.
        request.setRetryPolicy(new DefaultRetryPolicy(INITIAL_TIMEOUT_MS, MAX_NUM_RETRIES, 1));
        return executeRequest(request);
    }

}
