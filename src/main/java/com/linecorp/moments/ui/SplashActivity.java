/*
 * Entry screen that, once per process, shows the splash layout, runs the notice check after 2
 * seconds, and then decides whether to keep a stored login before opening the intro or the main
 * screen. Because sShownAlready is static, a later launch in the same process skips the splash and
 * calls startMoments at once. startMoments compares the LINE SDK token with the stored account
 * token. A match refreshed within a day only updates the push ID, anything else logs in again with
 * the LINE token, and a missing token resets the account. Every path ends in startMainActivity.
 */
package com.linecorp.moments.ui;

import android.content.Intent;
import android.os.Bundle;

import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AccountHelper.AccountProvider;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;
import jp.naver.common.android.notice.AbstractLineNoticeListener;
import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeCallback;
import jp.naver.common.android.notice.commons.StringUtils;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.model.NoticeOption;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.notification.model.NotificationType;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

public class SplashActivity extends BaseActivity  {

  /**
   * Static, so it lives as long as the process; onDestroy sets it back to false if the notice
   * check never ran.
   */
  private static boolean sShownAlready;
  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms.
   */
  private final long ONE_DAY = 1000 * 60 * 60 * 24;
  boolean noLink = false;
  /**
   * Non-null only while the delayed notice check is still pending.
   */
  private Runnable mNoticeRunnable;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_splash);
    if (sShownAlready) {
      startMoments();
    } else {
      sShownAlready = true;
      setContentView(R.layout.splash);

      mNoticeRunnable = new Runnable() {
        @Override
        public void run() {
          // Cleared before the check runs, so a later onDestroy doesn't treat the splash as
          // unfinished.
          mNoticeRunnable = null;
          showLineNotice();
        }
      };
      UIHelper.HANDLER.postDelayed(mNoticeRunnable, 2000);
    }
  }

  @Override
  protected void onDestroy() {
    if (mNoticeRunnable != null) {
      // The notice check never ran, so the next start shows the splash and checks again.
      UIHelper.HANDLER.removeCallbacks(mNoticeRunnable);
      sShownAlready = false;
    }
    super.onDestroy();
  }

  public void startMainActivity() {
    // The intro opens while the "show.intro" preference is true, which is also its default.
    if (PreferenceHelper.getSharedPreference("show.intro", true)) {
      Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    } else {
      Intent intent = new Intent(SplashActivity.this, MainActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
    }
  }

  public void showLineNotice() {
    LineNoticeCallback<UnifiedNotices> callback = new LineNoticeCallback<UnifiedNotices>() {
      @Override
      public void onResult(boolean mergedForce, NoticeCallbackResult<UnifiedNotices> result) {
        // With mergedForce false the flow goes on at once. Otherwise onFinishShowNotifications
        // calls startMoments when the notices finish showing.
        if (!mergedForce) {
          startMoments();
        }
      }
    };

    LineNotice.setNoticeListener(new AbstractLineNoticeListener() {
      @Override
      public void onShowBanner(final NotificationData aNotificationData) {
      }

      @Override
      public void onFinishShowNotifications() {
        startMoments();
      }

      @Override
      public void onReceiveAppLink(String url) {
      }
    });

    // The splash asks to show only maintenance, force-update and page notices.
    NoticeOption option = new NoticeOption();
    option.addShowingType(NotificationType.maintenance);
    option.addShowingType(NotificationType.forceupdate);
    option.addShowingType(NotificationType.page);

    LineNotice.showNotices(true, option, callback);
  }

  public void startMoments() {
    final boolean loggedIn = AccountHelper.isLogin();
    if (loggedIn) {
      LineAuthManager lineAuthManager = LineSdkContextManager.getSdkContext().getAuthManager();
      // A usable LINE token must exist and must not be blank; otherwise the stored account is
      // reset and the app goes on logged out.
      if (lineAuthManager != null && lineAuthManager.getAccessToken() != null && !StringUtils.isBlank(lineAuthManager.getAccessToken().accessToken)) {
        final AccessToken lineAccessToken = lineAuthManager.getAccessToken();
        final boolean isSameAccountAccessTokenWithLineAccessToken = lineAccessToken.accessToken.equals(AccountHelper.getAccountAccessToken());
        final boolean isValidShortTimeLogin = isValidAccountAccessTokenUpdateTime();
        // Example: matching tokens refreshed 10 hours ago skip the login; the same tokens
        // refreshed 25 hours ago, or any mismatch, trigger a full login.
        if (isSameAccountAccessTokenWithLineAccessToken && isValidShortTimeLogin) {
          updatePushIdBeforeStartMainActivity();
        } else {
          // The default user gets the LINE mid as its account id and Line as its provider for the
          // login request.
          User user = AccountHelper.getDefaultUser();
          user.setAccountId(lineAccessToken.mid);
          user.setAccountProvider(AccountProvider.Line);
          ApiHelper.login(this, lineAccessToken.accessToken, user, new ApiListener<MyProfileResponse>() {
            @Override
            public void onSuccess(MyProfileResponse result) {
              AccountHelper.setAccountProvider(AccountProvider.Line);
              AccountHelper.setAccountAccessToken(lineAccessToken.accessToken);
              // Storing the current time starts a new one-day window for
              // isValidAccountAccessTokenUpdateTime.
              AccountHelper.setAccountAccessTokenUpdateTimeToNow();
              startMainActivity();
            }
            @Override
            public void onError(Exception e) {
              // A failed login clears the stored account, so the main screen starts logged out.
              AccountHelper.resetAccountInfo();
              startMainActivity();
            }
          });
        }
      } else {
        AccountHelper.resetAccountInfo();
        startMainActivity();
      }
    } else {
      startMainActivity();
    }
  }

  private void updatePushIdBeforeStartMainActivity() {
    // On success this caches the user, related accounts and unchecked notification count that
    // MainActivity's badge reads through getNotiCount. On error the app still goes on with the
    // cached values.
    ApiHelper.updatePushId(SplashActivity.this, AccountHelper.getDefaultUser(), new ApiListener<MyProfileResponse>() {
      @Override
      public void onSuccess(MyProfileResponse result) {
        MyProfile myProfile = result.getResult();

        AccountHelper.setCurrentUser(myProfile.getUserInfo());
        AccountHelper.setRelatedAccounts(myProfile.getRelatedAccounts());
        AccountHelper.setNotiCount(myProfile.getNotiInfo().getUnCheckedTotalCount());

        startMainActivity();
      }

      @Override
      public void onError(Exception e) {
        startMainActivity();
      }
    });
  }

  private boolean isValidAccountAccessTokenUpdateTime() {
    // Example: an update time 23 hours back gives about 82,800,000 ms, which is within ONE_DAY and
    // so valid; 25 hours back is not.
    boolean isValid = (System.currentTimeMillis() - AccountHelper.getAccountAccessTokenUpdateTime()) <= ONE_DAY;
    return isValid;
  }
}
