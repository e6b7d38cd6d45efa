package com.linecorp.moments.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.Seed;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.FeatureHelper;
import com.linecorp.moments.util.PreferenceHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;
import jp.naver.common.android.notice.notification.NoticeNotificationActivity;
import server.MomentsServer;

import static com.linecorp.moments.Calls.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The launch flow as Android runs it (Launcher: the manifest's launcher activity, then every activity the app starts)
 * against the server replacement: SplashActivity, the intro until its Start, MainActivity, and the logged-in starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {

    private static String seedSession;

    @BeforeClass
    public static void host() throws Exception {
        Host.start();
    }

    /** A first start shows the intro until its Start, which is kept, then the home tab with the server's posts. */
    @Test
    public void firstStartShowsIntroUntilStartThenHome() throws Exception {
        Seed.posts(2);
        Launcher launcher = new Launcher(null);
        assertTrue(launcher.launch() instanceof IntroActivity);
        assertTrue(launcher.tap("start"));

        assertEquals(Arrays.asList("SplashActivity", "IntroActivity", "MainActivity"), launcher.shown);
        assertFalse(PreferenceHelper.getSharedPreference("show.intro", true));
        View home = launcher.top().findViewById(R.id.home);
        assertTrue(home.isSelected());
        FeedCell cell = firstCell(launcher.top().findViewById(R.id.homeFrame));
        assertEquals("Moments Seed", FeatureHelper.getAuthor(cell.getData()).getDisplayName());
    }

    /** A later start (the intro's Start was kept) goes from the splash straight to the main screen. */
    @Test
    public void laterStartGoesStraightToMain() throws Exception {
        PreferenceHelper.setSharedPreference("show.intro", false);
        Launcher launcher = new Launcher(null);
        assertTrue(launcher.launch() instanceof MainActivity);
        assertEquals(Arrays.asList("SplashActivity", "MainActivity"), launcher.shown);
    }

    /** A forced notice of the notice service shows over the splash; the app goes on once the person has closed it. */
    @Test
    public void forcedNoticeShowsAtStartUntilClosed() throws Exception {
        Seed.act("/lan/api/notices", "{\"type\":\"maintenance\",\"title\":\"Maintenance tonight\","
                + "\"body\":\"From 2:00 to 4:00\",\"forced\":true}");
        PreferenceHelper.setSharedPreference("show.intro", false);
        Launcher launcher = new Launcher(null);
        assertTrue(launcher.launch() instanceof NoticeNotificationActivity);
        assertTrue(shows(launcher.top().getWindow().getDecorView(), "Maintenance tonight"));

        assertTrue(launcher.tap("notice_close"));
        assertTrue(launcher.top() instanceof MainActivity);
        assertEquals(Arrays.asList("SplashActivity", "NoticeNotificationActivity", "MainActivity"), launcher.shown);
    }

    /**
     * A logged-in user whose LINE token is the stored one and fresh: the push id is updated on the server (its
     * reply, the profile the server now holds, is kept) and the user stays logged in; the badge shows the
     * server's count of unchecked notifications.
     */
    @Test
    public void loggedInStartUpdatesPushIdAndKeepsUser() throws Exception {
        User user = lineUser("push-of-another-device");
        followedBySomeone(user);
        PreferenceHelper.setSharedPreference("show.intro", false);

        Launcher launcher = new Launcher(null);
        assertTrue(launcher.launch() instanceof MainActivity);

        assertTrue(AccountHelper.isLogin());
        assertEquals(user.getUserId(), AccountHelper.getCurrentUser().getUserId());
        assertEquals(PreferenceHelper.getPushId(null), AccountHelper.getCurrentUser().getPushId());
        TextView badge = (TextView) launcher.top().findViewById(R.id.notification_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    /** A logged-in user whose LINE token is no longer the stored one logs in again with it and stays logged in. */
    @Test
    public void loggedInStartWithAnotherLineTokenLogsInAgain() throws Exception {
        User user = lineUser(PreferenceHelper.getPushId(null));
        String stored = AccountHelper.getAccountAccessToken();
        Thread.sleep(2);
        LineAuthManager line = LineSdkContextManager.getSdkContext().getAuthManager();
        line.login(null);
        Calls.runUntil(() -> !stored.equals(line.getAccessToken().accessToken));
        PreferenceHelper.setSharedPreference("show.intro", false);

        Launcher launcher = new Launcher(null);
        assertTrue(launcher.launch() instanceof MainActivity);

        assertTrue(AccountHelper.isLogin());
        assertEquals(user.getUserId(), AccountHelper.getCurrentUser().getUserId());
        assertEquals(line.getAccessToken().accessToken, AccountHelper.getAccountAccessToken());
        assertNotEquals(stored, AccountHelper.getAccountAccessToken());
    }

    /**
     * The user of this install's LINE account, signed up and kept as LoginActivity and RegisterActivity do (the
     * LINE SDK logs in; login.json asks to register; login.json again with the form's fields; the profile, session,
     * provider, LINE token and its time are stored), with the push id the server holds for it.
     */
    private static User lineUser(String pushId) throws Exception {
        LineAuthManager line = LineSdkContextManager.getSdkContext().getAuthManager();
        line.login(null);
        Calls.runUntil(() -> line.getAccessToken() != null);
        final AccessToken token = line.getAccessToken();
        final User user = AccountHelper.getDefaultUser();
        user.setPushId(pushId);
        user.setAccountId(token.mid);
        user.setAccountProvider(AccountHelper.AccountProvider.Line);
        user.setDisplayName("Launch Tester");
        new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), token.accessToken, user, this);
            }
        }.run();
        user.setId("l" + token.mid.substring(1, 12));
        user.setAgreementVersion(PreferenceHelper.getVersion());
        user.setCountryCode(PreferenceHelper.getCountryCode());
        MyProfile profile = Calls.ok(new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), token.accessToken, user, this);
            }
        }).getResult();
        AccountHelper.setCurrentUser(profile.getUserInfo());
        AccountHelper.setRelatedAccounts(profile.getRelatedAccounts());
        AccountHelper.setTempAuthKey(null);
        AccountHelper.setAccountProvider(AccountHelper.AccountProvider.Line);
        AccountHelper.setAccountAccessToken(token.accessToken);
        AccountHelper.setAccountAccessTokenUpdateTimeToNow();
        return profile.getUserInfo();
    }

    /** Another person (the seed's device) follows the user through the server's API: one unchecked notification. */
    private static void followedBySomeone(User user) throws Exception {
        if (seedSession == null) {
            seedSession = Seed.posts(0);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(MomentsServer.shared().url() + "/api/user/follow?leaderId="
                + user.getUserId()).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Mom-AccessToken", seedSession);
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static FeedCell firstCell(View view) {
        if (view instanceof FeedCell && view.isShown() && ((FeedCell) view).getData() != null) {
            return (FeedCell) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FeedCell cell = firstCell(((ViewGroup) view).getChildAt(i));
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }
}
