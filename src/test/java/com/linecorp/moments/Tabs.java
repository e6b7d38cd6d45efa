package com.linecorp.moments;

import android.os.Looper;
import android.view.View;

import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the following, notification and profile tabs: people and posts made through the app's API, the main screen on a tab. */
public final class Tabs {

    /** Another person (signed up through the app's API) with n public posts; the app is then signed in as nobody in particular. */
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

    /** MainActivity as the launcher flow starts it, with the given Gnb tab (R.id.following, ...) tapped. */
    public static MainActivity open(int tab) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(tab).performClick();
        idle();
        return main;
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
