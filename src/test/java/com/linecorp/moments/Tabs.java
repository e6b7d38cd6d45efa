package com.linecorp.moments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.UsersResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.volley.MyException;
import com.linecorp.moments.util.volley.MyVolley;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the main screen's tabs: posts, follows and likes made through the app's API; MainActivity on a tab. */
public final class Tabs {

    private static final List<String> FINISHED = new CopyOnWriteArrayList<>();
    private static ActivityController<MainActivity> sOpened;

    /** A new person (Calls.signUp, the app stays signed in as them) with the given number of public posts. */
    public static User author(int posts, String title) throws Exception {
        User user = Calls.signUp();
        for (int i = 0; i < posts; i++) {
            post(title + " " + i);
        }
        return user;
    }

    public static long post(String title) throws Exception {
        final SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", "v" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", title);
        feed.setInt("status", 1);
        feed.setDefaultGeometry(GeometryHelper.createPoint(139.7, 35.66));
        return ok(new Calls.Call<LongResponse>() {
            public void send() {
                ApiHelper.createFeed(app(), feed, false, this);
            }
        }).getResult();
    }

    public static void follow(final User leader) throws Exception {
        ok(new Calls.Call<ApiResponse>() {
            public void send() {
                ApiHelper.follow(app(), String.valueOf(leader.getUserId()), this);
            }
        });
    }

    public static void like(final long feedId) throws Exception {
        ok(new Calls.Call<ApiResponse>() {
            public void send() {
                ApiHelper.likeFeed(app(), feedId, this);
            }
        });
    }

    /** Whom the user follows, as the server now holds it (none: the server's NOT_FOUND). */
    public static List<User> followings(final User user) throws Exception {
        Calls.Call<UsersResponse> call = new Calls.Call<UsersResponse>() {
            public void send() {
                ApiHelper.getUserFollowings(app(), String.valueOf(user.getUserId()), new Page<User>(0L, 50), this);
            }
        }.run();
        if (call.error instanceof MyException && ((MyException) call.error).getResultCode() == ApiResultCode.NOT_FOUND) {
            return Collections.emptyList();
        }
        assertNull(call.error);
        return call.response.getResult().getItems();
    }

    /** Signed in again as the user whose session key (AccountHelper.getAuthKey()) was kept. */
    public static void resume(User user, String session) {
        AccountHelper.setAuthKey(session);
        AccountHelper.setCurrentUser(user);
    }

    /** MainActivity as the launcher flow starts it, with the given Gnb tab (R.id.following, ...) tapped. */
    public static MainActivity open(int tab) throws Exception {
        MainActivity main = start(null);
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    /** MainActivity started with the intent (null: as the launcher flow starts it); close() ends it. */
    public static MainActivity start(Intent intent) throws Exception {
        FINISHED.clear();
        MyVolley.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                FINISHED.add(request.getUrl());
            }
        });
        sOpened = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return sOpened.get();
    }

    /**
     * Ends the activity start() made, as leaving the app would: its screens unregister from the EventBus, which
     * outlives a test in this JVM, so that later tests' events do not reach them.
     */
    public static void close() {
        if (sOpened != null) {
            sOpened.pause().stop().destroy();
            sOpened = null;
        }
    }

    /** The activity start() made, recreated as a configuration change (a rotation) recreates it with the same intent. */
    public static MainActivity recreate() throws Exception {
        sOpened.recreate();
        idle();
        return sOpened.get();
    }

    /** Whether an API call to the path has finished (its reply handed to the app) since open(). */
    public static boolean finished(String path) {
        for (String url : FINISHED) {
            if (url.contains(path)) {
                return true;
            }
        }
        return false;
    }

    /** The screen on top of the current tab. */
    public static BaseNestedFragment top(MainActivity main) {
        View frame = null;
        for (int id : new int[]{R.id.homeFrame, R.id.followingFrame, R.id.notificationFrame, R.id.profileFrame}) {
            if (main.findViewById(id).getVisibility() == View.VISIBLE) {
                frame = main.findViewById(id);
            }
        }
        return ((MainFragment) frame.getTag()).getTopChildFragment();
    }

    /** A view of the screen on top of the current tab, or null. */
    public static View find(MainActivity main, int id) {
        View top = top(main).getView();
        return top == null ? null : top.findViewById(id);
    }

    public static void idle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(5);
        }
    }

    public static void until(Callable<Boolean> condition) throws Exception {
        Calls.runUntil(condition);
    }

    private Tabs() {
    }
}
