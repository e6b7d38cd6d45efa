// Stand-in for the LINE SDK for Android (jp.line.android.sdk.api.ApiClient), the maker's own SDK.
package jp.line.android.sdk.api;

import jp.line.android.sdk.model.Profile;

public interface ApiClient {

    /**
     * The logged-in account's profile; the listener is called on the main looper.
     */
    ApiRequestFuture<Profile> getMyProfile(ApiRequestFutureListener<Profile> listener);
}
