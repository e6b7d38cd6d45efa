package com.linecorp.moments.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Seed;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.event.UpdateAutoPlayEvent;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.Function;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, opened from the own profile tab's settings icon, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    private MainActivity fMain;
    private int fAutoPlayEvents;

    /** The notice service's operator has announced a newer version, before the app starts. */
    @BeforeClass
    public static void host() throws Exception {
        Host.start();
        Seed.act("/lan/api/appInfo", "{\"version\":\"9.1.0\"}");
    }

    /** Log out, confirmed, forgets the account and restarts the main screen on a fresh task. */
    @Test
    public void logOut() throws Exception {
        Calls.signUp();
        open(R.id.setting_logout);
        confirm();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restarted().getFlags());
    }

    /** The account screen's two toggles are kept in the preferences. */
    @Test
    public void accountToggles() throws Exception {
        Calls.signUp();
        View account = open(R.id.setting_account);
        account.findViewById(R.id.share_timeline_switch).performClick();
        account.findViewById(R.id.auto_following_switch).performClick();
        assertFalse(PreferenceHelper.getSharedPreference("upload.to.timeline", true));
        assertTrue(PreferenceHelper.getSharedPreference("autoFollowing", false));
    }

    /** Account > Delete, confirmed, ticked and confirmed again: the server forgets the LINE account. */
    @Test
    public void deleteAccount() throws Exception {
        final User me = Calls.signUp();
        open(R.id.setting_account).findViewById(R.id.delete_account).performClick();
        confirm();
        View screen = shown();
        assertTrue(text(screen, R.id.delete_notice_message).contains(fMain.getString(R.string.acc_lint)));
        View delete = screen.findViewById(R.id.delete_account);
        assertFalse(delete.isEnabled());
        screen.findViewById(R.id.check).performClick();
        delete.performClick();
        confirm();
        restarted();

        Calls.Call<MyProfileResponse> again = new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), "LT." + me.getAccountId() + "." + System.currentTimeMillis(), me, this);
            }
        }.run();
        assertEquals(ApiResultCode.NEED_TO_REGISTER, ((MyException) again.error).getResultCode());
    }

    /** Each kind of push is one bit of notiOp; the master switch sends 0 and brings the last mask back. */
    @Test
    public void pushOptions() throws Exception {
        User me = Calls.signUp();
        View screen = open(R.id.setting_notification);
        screen.findViewById(R.id.comment_notification_switch).performClick();
        held(me, User::getNotiOp, 13);

        screen.findViewById(R.id.notifications_switch).performClick();
        held(me, User::getNotiOp, 0);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.notifications_container).getVisibility());

        screen.findViewById(R.id.notifications_switch).performClick();
        held(me, User::getNotiOp, 13);

        // A user without a mask has every kind on; the master switch still turns them off.
        AccountHelper.getCurrentUser().setNotiOp(null);
        screen = open(R.id.setting_notification);
        screen.findViewById(R.id.notifications_switch).performClick();
        held(me, User::getNotiOp, 0);
    }

    /** With a country (from the SIM at sign-up) the content location row shows; my country / worldwide. */
    @Test
    public void contentLocation() throws Exception {
        TelephonyManager tm = (TelephonyManager) UIHelper.CONTEXT.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("jp");
        try {
            User me = Calls.signUp();
            View screen = open(R.id.setting_content_location);
            screen.findViewById(R.id.mycountry).performClick();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.mycountry_checked).getVisibility());
            held(me, User::getContentLocation, "jp");
            screen.findViewById(R.id.worldwide).performClick();
            held(me, User::getContentLocation, "");
        } finally {
            shadowOf(tm).setSimCountryIso("");
        }
    }

    /** Showing one's posts on the map is switched off on the server, and Settings then reads "off". */
    @Test
    public void showMyPostsOnTheMap() throws Exception {
        User me = Calls.signUp();
        View screen = open(R.id.setting_content_map);
        screen.findViewById(R.id.contentmap_off).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.contentmap_off_checked).getVisibility());
        held(me, User::getExposeMap, 0);

        fMain.onBackPressed();
        Tabs.idle();
        assertEquals(fMain.getString(R.string.set_off), text(shown(), R.id.setting_content_map_text));
    }

    /**
     * Video quality is kept; auto-play off and back on tells the players (UpdateAutoPlayEvent). The own profile,
     * paused under Settings then, plays its grid at one frame per SPRITE_DELAY once back, not twice as fast.
     */
    @Test
    public void dataSaving() throws Exception {
        // Logged in as a person with a moment (a clip and a real sprite), posted from their other device.
        Seed.posts(1);
        final User seed = AccountHelper.getDefaultUser();
        seed.setAccountId(Seed.mid);
        seed.setAccountProvider(AccountHelper.AccountProvider.Line);
        AccountHelper.setCurrentUser(ok(new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), "LT." + Seed.mid + "." + System.currentTimeMillis(), seed, this);
            }
        }).getResult().getUserInfo());
        View screen = open(R.id.setting_data_saving);
        screen.findViewById(R.id.video_low).performClick();
        assertEquals(1, PreferenceHelper.getSharedPreference("videoQuality", 0));

        EventBus.getDefault().register(this);
        try {
            // A device without Wi-Fi has no Wi-Fi network info: Wi-Fi only then plays nothing.
            shadowOf((ConnectivityManager) fMain.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
            screen.findViewById(R.id.play_type_wifi).performClick();
            assertFalse(PreferenceHelper.shouldAutoPlay());
            screen.findViewById(R.id.play_type_off).performClick();
            assertFalse(PreferenceHelper.shouldAutoPlay());
            fAutoPlayEvents = 0;
            screen.findViewById(R.id.play_type_always).performClick();
            assertTrue(PreferenceHelper.shouldAutoPlay());
            assertEquals(1, fAutoPlayEvents);
        } finally {
            EventBus.getDefault().unregister(this);
        }

        // Back on the profile, the moment count scrolls to the grid: its cell plays one frame per SPRITE_DELAY.
        fMain.onBackPressed();
        Tabs.idle();
        fMain.onBackPressed();
        Tabs.idle();
        shown().findViewById(R.id.moment_container).performClick();
        Tabs.idle();
        Tabs.until(() -> frameSteps() >= 0);
        int played = frameSteps();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10 * UIHelper.SPRITE_DELAY));
        assertEquals(played + 10, frameSteps());
    }

    @Subscribe
    public void onEvent(UpdateAutoPlayEvent event) {
        fAutoPlayEvents++;
    }

    /** The about screen shows the versions (latest from the notice service) and opens the legal pages. */
    @Test
    public void about() throws Exception {
        Calls.runUntil(() -> "9.1.0".equals(PreferenceHelper.getLatestVersion()));
        View screen = open(R.id.setting_program_info);
        assertEquals(PreferenceHelper.getVersion(), text(screen, R.id.appinfo_current_version_text));
        assertEquals("9.1.0", text(screen, R.id.appinfo_latest_version_text));

        int[] rows = {R.id.appinfo_terms, R.id.appinfo_privacy, R.id.appinfo_legal};
        String[] urls = {MomentsConfig.LAN_TERM_URL, MomentsConfig.LAN_PRIVACY_URL, MomentsConfig.LAN_LEGAL_URL};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            Tabs.idle();
            assertEquals(urls[i], shadowOf((WebView) shown().findViewById(R.id.webview)).getLastLoadedUrl());
            fMain.onBackPressed();
            Tabs.idle();
            screen = shown();
        }
    }

    // ---- helpers

    /** Own profile tab > settings icon > the given row; returns the screen shown then. */
    private View open(int row) throws Exception {
        fMain = Tabs.open(R.id.profile);
        ((ActionBar) shown().findViewById(R.id.action_bar)).getRightImage().performClick();
        Tabs.idle();
        shown().findViewById(row).performClick();
        Tabs.idle();
        return shown();
    }

    /** Waits for the logged-out restart of the main screen and returns its intent. */
    private Intent restarted() throws Exception {
        Tabs.until(() -> !AccountHelper.isLogin());
        Tabs.idle();
        Intent restart = shadowOf(fMain).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        return restart;
    }

    /** The frame steps the first cell of the grid shown has played (its sprite's handler counts them); -1 before it loads. */
    private int frameSteps() {
        Object sprite = ReflectionHelpers.getField(shown().findViewById(R.id.sprite_image), "fSpriteImageHandler");
        return sprite == null ? -1 : ReflectionHelpers.<Integer>getField(sprite, "fIndex");
    }

    private View shown() {
        return Tabs.top(fMain).getView();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps OK on the confirm dialog shown. */
    private static void confirm() throws Exception {
        Tabs.idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Tabs.idle();
    }

    /** Waits until the server holds the own profile with the given field so (the screens update it in the background). */
    private static void held(final User me, final Function<User, Object> field, final Object expected) throws Exception {
        Calls.runUntil(() -> expected.equals(field.apply(ok(new Calls.Call<UserProfileResponse>() {
            public void send() {
                ApiHelper.getUserProfile(app(), String.valueOf(me.getUserId()), this);
            }
        }).getResult().getUserInfo())));
    }
}
