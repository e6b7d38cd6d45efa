/*
 * Runs a Facebook login that asks only for public_profile, turns the result into a User and
 * reports it, with the access token string, to a LoginListener. The constructor registers the
 * callback and login starts the flow. The host must forward activity results through
 * onActivityResult so the CallbackManager can deliver them. On success the profile is read now or
 * awaited with a ProfileTracker, the display name is assembled, and a Graph me request fetches the
 * picture before onSuccess fires. onDestory stops a tracker that is still waiting.
 */
package com.linecorp.moments.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.linecorp.moments.model.User;

import java.util.Collections;

import jp.naver.common.android.notice.commons.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginHelper {

    /**
     * Each helper has its own CallbackManager, and onActivityResult must reach this instance for
     * the registered callback to run.
     */
    private final CallbackManager CALLBACK_MANAGER = CallbackManager.Factory.create();

    private LoginListener fListener;

    private LoginManager fLoginManager = LoginManager.getInstance();

    private ProfileTracker fProfileTracker;

    public FacebookLoginHelper(LoginListener listener) {
        fListener = listener;

        // Cancel and error go straight to the listener; success continues in loadProfile.
        fLoginManager.registerCallback(CALLBACK_MANAGER, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                loadProfile(loginResult);
            }

            @Override
            public void onCancel() {
                fListener.onCancel();
            }

            @Override
            public void onError(FacebookException exception) {
                fListener.onError(exception);
            }
        });
    }

    public void login(Activity activity) {
        fLoginManager.logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
    }

    public void login(Fragment fragment) {
        fLoginManager.logInWithReadPermissions(fragment, Collections.singletonList("public_profile"));
    }

    /**
     * When no current profile is available yet, a tracker waits for the first profile change,
     * stops itself and continues with that profile.
     */
    private void loadProfile(final LoginResult result) {
        Profile profile =  Profile.getCurrentProfile();

        if (profile != null) {
            loginMoments(profile, result.getAccessToken());
        } else {
            fProfileTracker = new ProfileTracker() {
                @Override
                protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                    fProfileTracker.stopTracking();
                    loginMoments(currentProfile, result.getAccessToken());
                }
            };
            fProfileTracker.startTracking();
        }
    }

    private void loginMoments(Profile profile, AccessToken accessToken) {
        // Starts from AccountHelper's default user and fills in the Facebook id, the provider and
        // the name.
        final User user = AccountHelper.getDefaultUser();
        user.setAccountId(profile.getId());
        user.setAccountProvider(AccountHelper.AccountProvider.Facebook);
        // Name parts are trimmed and joined with no separator, and a missing part becomes empty.
        // First 'Ann', middle null and last 'Lee' give 'AnnLee'.
        String displayName = String.format("%s%s%s", StringUtils.trimToEmpty(profile.getFirstName()),
                StringUtils.trimToEmpty(profile.getMiddleName()),
                StringUtils.trimToEmpty(profile.getLastName()));
        user.setDisplayName(displayName);
        setProfile(user, accessToken);
    }

    private void setProfile(final User user, final AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
            accessToken,
            new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {

                    try {
                        JSONObject data = object.getJSONObject("picture").getJSONObject("data");
                        String url = data.getString("url");
                        // gender is true unless is_silhouette is present, non-null and true. The
                        // URL becomes the image only in that case and only when it is non-blank,
                        // so a picture flagged as a silhouette leaves the default image.
                        boolean gender = (data.has("is_silhouette") && !data.isNull("is_silhouette")
                                && data.getBoolean("is_silhouette") ? false : true);
                        if (StringUtils.isNotBlank(url) && gender == true) {
                           user.setImageUrl(url);
                        }
                        // onSuccess is reached only if the picture JSON parses. On a JSONException
                        // the trace is printed and the listener gets no call at all.
                        fListener.onSuccess(user, accessToken.getToken());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
        });
        Bundle parameters = new Bundle();
        // Requests only the picture field, at 256 by 256.
        parameters.putString("fields", "picture.width(256).height(256)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Returns whether the CallbackManager handled this request code.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return CALLBACK_MANAGER.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestory() {
        if (fProfileTracker != null && fProfileTracker.isTracking()) {
            fProfileTracker.stopTracking();
        }
    }
}
