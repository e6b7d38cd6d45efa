// Stand-in for the LINE SDK for Android (jp.line.android.sdk.model.AccessToken), the maker's own SDK.
package jp.line.android.sdk.model;

public class AccessToken {

    /** The account's LINE id. */
    public final String mid;
    public final String accessToken;

    public AccessToken(String mid, String accessToken) {
        this.mid = mid;
        this.accessToken = accessToken;
    }
}
