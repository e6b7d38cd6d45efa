/*
 * Callback receiving either a typed API response or the failure.
 */
package com.linecorp.moments.api;

public interface ApiListener<T> {
    void onSuccess(T response);
    void onError(Exception e);
}
