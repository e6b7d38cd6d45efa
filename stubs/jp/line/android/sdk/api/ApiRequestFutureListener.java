// Stand-in for the LINE SDK for Android (jp.line.android.sdk.api.ApiRequestFutureListener), the maker's own SDK.
package jp.line.android.sdk.api;

public interface ApiRequestFutureListener<T> {
    void requestComplete(ApiRequestFuture<T> future);
}
