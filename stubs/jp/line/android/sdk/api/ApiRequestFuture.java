// Stand-in for the LINE SDK for Android (jp.line.android.sdk.api.ApiRequestFuture), the maker's own SDK.
package jp.line.android.sdk.api;

public interface ApiRequestFuture<T> {

    FutureStatus getStatus();

    T getResponseObject();

    Throwable getCause();
}
