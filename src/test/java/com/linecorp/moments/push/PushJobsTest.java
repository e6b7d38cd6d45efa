package com.linecorp.moments.push;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.Tabs;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.NotificationResponse;
import com.linecorp.moments.model.Notification;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.util.AccountHelper;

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

/** J49: a GCM push (extra "payload" = the notification as JSON) while the app is in the background or in front. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    private User fFan;
    private String fPayload;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @After
    public void close() {
        Tabs.close();
    }

    /** A fan follows me; the push carries that notification, as the history holds it. */
    @Before
    public void fanFollows() throws Exception {
        User me = signUp();
        String mine = AccountHelper.getAuthKey();
        fFan = signUp();
        Tabs.follow(me);
        Tabs.resume(me, mine);
        Notification followed = ok(new Calls.Call<NotificationResponse>() {
            public void send() {
                ApiHelper.getNotification(app(), new Page<Notification>(0L, 10), this);
            }
        }).getResult().getItems().get(0);
        fPayload = new Gson().toJson(followed);
    }

    /** In the background: the count grows and a system notification shows; tapping it opens the follower's profile. */
    @Test
    public void backgroundPushShowsANotificationThatOpensIt() throws Exception {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app().getPackageName(),
                android.os.Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        push();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Tabs.until(() -> shadowOf(nm).size() == 1);
        assertEquals(1, AccountHelper.getNotiCount());
        android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(String.format(app().getString(R.string.noti_follow_msg), fFan.getDisplayName()),
                shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity main = Tabs.start(tap);
        Tabs.until(() -> Tabs.top(main) instanceof UserProfileFragment && Tabs.find(main, R.id.id) != null
                && ("@" + fFan.getId()).equals(((TextView) Tabs.find(main, R.id.id)).getText().toString()));
        assertEquals(0, AccountHelper.getNotiCount());
    }

    /** In front, on the notification list: no system notification; the list reloads with the new row. */
    @Test
    public void foregroundPushReloadsTheList() throws Exception {
        MainActivity main = Tabs.open(R.id.notification);
        RecyclerView rv = (RecyclerView) Tabs.find(main, R.id.rv);
        Tabs.until(() -> rv.getAdapter().getItemCount() == 1);

        User me = AccountHelper.getCurrentUser();
        String mine = AccountHelper.getAuthKey();
        signUp();
        Tabs.follow(me);
        Tabs.resume(me, mine);
        push();
        Tabs.until(() -> rv.getAdapter().getItemCount() == 2);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, AccountHelper.getNotiCount());
    }

    /** What GCM delivers: the RECEIVE broadcast to this package with the payload. */
    private void push() {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcm.addCategory(app().getPackageName());
        gcm.putExtra("payload", fPayload);
        app().sendBroadcast(gcm);
    }
}
