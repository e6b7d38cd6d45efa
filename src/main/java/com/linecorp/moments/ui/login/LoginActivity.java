/*
 * Runs the sign-in screen: a looping intro video plays while the activity is resumed, and a LINE
 * button starts login through LineLoginHelper. When LINE login succeeds, its token and user go to
 * ApiHelper.login. On success, the profile, related accounts, notification count, provider and
 * token are stored in AccountHelper, a LoginEvent is posted, and the activity finishes with
 * RESULT_OK. A NEED_TO_REGISTER error instead forwards to RegisterActivity, whose OK result also
 * finishes this screen with RESULT_OK. The fEnableLogin flag blocks repeated taps while a login is
 * in progress.
 */
package com.linecorp.moments.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvivan.avf.AVFMediaPlayer;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.LineLoginHelper;
import com.linecorp.moments.util.LoginListener;
import com.linecorp.moments.util.NetworkStateHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;

import jp.naver.common.android.notice.commons.StringUtils;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to recognise the return from RegisterActivity.
     */
    private final int REQUEST_REGISTER = 33001;
    private LineLoginHelper fLineLoginHelper;
    /**
     * Cleared while a login attempt runs and set again on cancel, error or return from
     * registration; taps are ignored while it is false.
     */
    private boolean fEnableLogin = true;

    private View fLineButton;

    private AVFMediaPlayer fPlayer;

    @Override
    protected void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        setContentView(R.layout.activity_login);

        fLineLoginHelper = new LineLoginHelper(getAccountProviderLoginListener());

        fLineButton = findViewById(R.id.line_button);

        fPlayer = (AVFMediaPlayer)findViewById(R.id.player);
        fPlayer.setLoop(true);
        fPlayer.setDatasource(UIHelper.INTRO_VIDEO);

        addEvent();

        login();
    }

    @Override
    protected void onResume() {
        super.onResume();
        fPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        fPlayer.setPlayWhenReady(false);
    }

    /**
     * Chooses the startup state. Without a stored push id, the button is disabled and login is
     * blocked. With a saved user whose provider is Line, LINE login starts at once without a tap.
     * In every other case, the user can tap to log in.
     */
    private void login() {
        String instance = PreferenceHelper.getPushId(this);
        if (StringUtils.isEmpty(instance)) {
            setEnableLogin(false);
            fLineButton.setEnabled(false);
        } else {
            User currentUser = AccountHelper.getCurrentUser();

            if (currentUser == null) {
                setEnableLogin(true);
            } else {
                AccountHelper.AccountProvider accountProvider = currentUser.getAccountProvider();
                if (AccountHelper.AccountProvider.Line.equals(accountProvider)) {
                    setEnableLogin(false);
                    fLineLoginHelper.login(this);
                } else {
                    setEnableLogin(true);
                }
            }
        }
    }

    /**
     * Add Events
     */
    private void addEvent() {
        fLineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check comes before the fEnableLogin check, so a tap without
                // connectivity always shows the toast, even while a login is in progress.
                if (!NetworkStateHelper.isNetworkAvailable()) {
                    UIHelper.toast(getString(R.string.com_msg_netchk));
                    return;
                }
                if (fEnableLogin == false) return;
                AnalyticsTrackers.getInstance().trackEvent(R.array.event_login_tap_line);
                // Blocking further taps before starting the login keeps a second tap from
                // launching a parallel LINE login.
                setEnableLogin(false);
                showProgressLayer();
                fLineLoginHelper.login(LoginActivity.this);
            }
        });
    }


    private LoginListener getAccountProviderLoginListener() {
        return new LoginListener() {
            @Override
            public void onSuccess(final User aUser, final String aAccessToken) {
                // LINE login only yields a token and user; the server login call, with its own
                // listener, completes the sign-in and keeps the token and user for storing or
                // registration.
                ApiHelper.login(LoginActivity.this, aAccessToken, aUser, getLoginApiListener(aAccessToken, aUser));
            }

            @Override
            public void onCancel() {
                hideProgressLayer();
                setEnableLogin(true);
            }

            @Override
            public void onError(final Throwable aThrowable) {
                hideProgressLayer();
                setEnableLogin(true);
                failToLogin(aThrowable);
            }
        };
    }

    private ApiListener<MyProfileResponse> getLoginApiListener(final String aToken, final User aUser) {
        return new ApiListener<MyProfileResponse>() {
            @Override
            public void onSuccess(final MyProfileResponse aMyProfileResponse) {
                hideProgressLayer();
                MyProfile myProfile = aMyProfileResponse.getResult();
                AccountHelper.setCurrentUser(myProfile.getUserInfo());
                AccountHelper.setRelatedAccounts(myProfile.getRelatedAccounts());
                AccountHelper.setNotiCount(myProfile.getNotiInfo().getUnCheckedTotalCount());
                setResult(RESULT_OK);

                AccountHelper.setAccountProvider(aUser.getAccountProvider());
                AccountHelper.setAccountAccessToken(aToken);
                AccountHelper.setAccountAccessTokenUpdateTimeToNow();

                EventBus.getDefault().post(new LoginEvent(myProfile.getUserInfo()));

                finish();
            }

            @Override
            public void onError(final Exception aException) {
                setEnableLogin(true);
                // Only a MyException whose result code is NEED_TO_REGISTER leads to registration;
                // any other exception goes to failToLogin, which also clears stored account info.
                if (MyException.class.isInstance(aException) &&
                        ApiResultCode.NEED_TO_REGISTER.equals(((MyException) aException).getResultCode())) {
                    hideProgressLayer();
                    moveToRegistration(aToken, aUser);
                } else {
                    failToLogin(aException);
                }

            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void moveToRegistration(String aToken, User aUser) {
        // The activity's own intent is reused, so any extras it was started with are passed to
        // RegisterActivity along with the token, user and registration flag.
        Intent intent = getIntent();
        intent.setClass(this, RegisterActivity.class);
        intent.putExtra("X-AC-AccessToken", aToken);
        intent.putExtra("for_register", true);
        intent.putExtra("X-Mom-User", aUser);
        startActivityForResult(intent, REQUEST_REGISTER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        hideProgressLayer();
        if (REQUEST_REGISTER == requestCode && RESULT_OK == resultCode) {
            //로그인 성공
            setEnableLogin(true);
            setResult(RESULT_OK);
            finish();
        } else {
            // Reached for a cancelled or failed registration or for any other request code; the
            // screen stays open with login enabled again.
            setEnableLogin(true);
        }
    }

    private void setEnableLogin(boolean aBoolean) {
        fEnableLogin = aBoolean;
    }

    private void showProgressLayer() {
    }

    private void hideProgressLayer() {
    }


    /**
     * Shared failure path: it clears stored account info through AccountHelper.resetAccountInfo
     * and shows the throwable's message in a snackbar over the content view. A null throwable only
     * resets state, with no message shown.
     */
    private void failToLogin(Throwable aThrowable) {
        hideProgressLayer();
        setEnableLogin(true);
        AccountHelper.resetAccountInfo();
        if (aThrowable != null) {
            UIHelper.snackBar(findViewById(android.R.id.content), aThrowable.getMessage());
        }
    }
}
