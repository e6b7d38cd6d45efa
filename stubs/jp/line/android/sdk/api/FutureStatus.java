// Stand-in for the LINE SDK for Android (jp.line.android.sdk.api.FutureStatus), the maker's own SDK.
package jp.line.android.sdk.api;

public enum FutureStatus {
    PROCESSING, SUCCESS, FAILED, CANCELED
}
