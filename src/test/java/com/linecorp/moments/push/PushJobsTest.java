package com.linecorp.moments.push;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Seed;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.NotificationResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static com.linecorp.moments.Calls.signUp;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another person's follow or like, made on their own device through the server, reaches the logged-in user as
 * the server's push (GCM, extra "payload" = the notification), while the app is in the background or in front.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private User fMe;
    private String fFan;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void close() {
        Tabs.close();
    }

    /** I sign up once this install has its push id; the fan is another person with a device of their own. */
    @Before
    public void signUpWithPushId() throws Exception {
        Calls.runUntil(() -> PreferenceHelper.getSharedPreference("registration_id", null) != null);
        fMe = signUp();
        fFan = Seed.posts(0);
    }

    /**
     * In the background: the count grows and a system notification shows; tapping it opens the follower's profile.
     * A recreated main screen does not lower the count a second time.
     */
    @Test
    public void backgroundPushShowsANotificationThatOpensIt() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
                android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        Seed.act("/api/user/follow?leaderId=" + fMe.getUserId(), "", "X-Mom-AccessToken", fFan);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Tabs.until(() -> shadowOf(nm).size() == 1);
        assertEquals(1, AccountHelper.getNotiCount());
        User fan = ok(new Calls.Call<NotificationResponse>() {
            public void send() {
                ApiHelper.getNotification(app(), new Page<Notification>(0L, 10), this);
            }
        }).getResult().getItems().get(0).getOtherUser();
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(String.format(app().getString(R.string.noti_follow_msg), fan.getDisplayName()),
                shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity main = Tabs.start(tap);
        Tabs.until(() -> Tabs.top(main) instanceof UserProfileFragment && Tabs.find(main, R.id.id) != null
                && ("@" + fan.getId()).equals(((TextView) Tabs.find(main, R.id.id)).getText().toString()));
        assertEquals(0, AccountHelper.getNotiCount());

        // In front, the fan likes my post: the count grows again; recreating the screen (a rotation) keeps it.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        long feed = Tabs.post("mine");
        Seed.act("/api/feed/like?feedId=" + feed, "", "X-Mom-AccessToken", fFan);
        Tabs.until(() -> AccountHelper.getNotiCount() == 1);
        Tabs.recreate();
        assertEquals(1, AccountHelper.getNotiCount());
    }

    /** In front, on the notification list: the fan likes my post; no system notification, the list reloads with it. */
    @Test
    public void foregroundPushReloadsTheList() throws Exception {
        long feed = Tabs.post("mine");
        MainActivity main = Tabs.open(R.id.notification);
        RecyclerView rv = (RecyclerView) Tabs.find(main, R.id.rv);
        Tabs.until(() -> Tabs.finished("/user/getMyNotiHistory"));
        assertEquals(0, rv.getAdapter().getItemCount());

        Seed.act("/api/feed/like?feedId=" + feed, "", "X-Mom-AccessToken", fFan);
        Tabs.until(() -> rv.getAdapter().getItemCount() == 1);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, AccountHelper.getNotiCount());
    }
}
