// Stand-in for the LINE SDK for Android (jp.line.android.sdk.model.Profile), the maker's own SDK.
package jp.line.android.sdk.model;

public class Profile {

    public final String displayName;
    public final String pictureUrl;

    public Profile(String displayName, String pictureUrl) {
        this.displayName = displayName;
        this.pictureUrl = pictureUrl;
    }
}
