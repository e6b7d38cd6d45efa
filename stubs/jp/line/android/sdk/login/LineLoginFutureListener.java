// Stand-in for the LINE SDK for Android (jp.line.android.sdk.login.LineLoginFutureListener), the maker's own SDK.
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
    void loginComplete(LineLoginFuture future);
}
