/*
 * Signs a user in through the LINE SDK from an activity, then fetches the signed-in profile,
 * builds a User from the access token and profile, and reports the outcome to the LoginListener
 * given to the constructor. Both steps are asynchronous: the login future's listener starts the
 * profile request, and only that request's callback calls onSuccess, so success is reported only
 * after both complete. Cancellation goes to onCancel, and failure at either stage goes to onError.
 */
package com.linecorp.moments.util;

import android.app.Activity;

import com.linecorp.moments.model.User;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.api.ApiRequestFutureListener;
import jp.line.android.sdk.api.FutureStatus;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;
import jp.line.android.sdk.model.AccessToken;
import jp.line.android.sdk.model.Profile;

public class LineLoginHelper {

    /**
     * SDK context fetched once per helper instance; it supplies both the auth manager and the API
     * client used below.
     */
    private final LineSdkContext LINE_SDK = LineSdkContextManager.getSdkContext();
    private LoginListener fListener;

    public LineLoginHelper(LoginListener listener) {
        this.fListener = listener;
    }

    public void login(final Activity activity) {
        LineAuthManager authManager = LINE_SDK.getAuthManager();

        final LineLoginFuture loginFuture = authManager.login(activity);
        loginFuture.addFutureListener(new LineLoginFutureListener() {
            @Override
            public void loginComplete(LineLoginFuture future) {

                // SUCCESS starts a second asynchronous call instead of reporting at once, so this
                // callback returns before the profile arrives.
                switch (future.getProgress()) {
                    case SUCCESS:
                        LINE_SDK.getApiClient().getMyProfile(new ApiRequestFutureListener<Profile>() {
                            @Override
                            public void requestComplete(ApiRequestFuture<Profile> profileFuture) {
                                if (profileFuture.getStatus() == FutureStatus.SUCCESS) {
                                    // The token is read from the auth manager after the profile
                                    // request completes; its mid becomes the account id and its
                                    // accessToken is passed on to the listener.
                                    AccessToken token = LINE_SDK.getAuthManager().getAccessToken();
                                    Profile profile = profileFuture.getResponseObject();

                                    User user = AccountHelper.getDefaultUser();
                                    user.setAccountId(token.mid);
                                    user.setAccountProvider(AccountHelper.AccountProvider.Line);
                                    user.setImageUrl(profile.pictureUrl);
                                    user.setDisplayName(profile.displayName);

                                    fListener.onSuccess(user, token.accessToken);
                                } else {
                                    // A failed profile request reports the profile future's cause
                                    // and, unlike a failed login, leaves account info as it is.
                                    fListener.onError(profileFuture.getCause());
                                }
                            }
                        });

                        break;
                    case CANCELED:
                        fListener.onCancel();
                        break;
                    // Any progress other than SUCCESS or CANCELED counts as failure: account info
                    // is reset first, then the login future's cause is reported.
                    default:
                        AccountHelper.resetAccountInfo();
                        fListener.onError(loginFuture.getCause());
                        break;
                }
            }
        });
    }
}
