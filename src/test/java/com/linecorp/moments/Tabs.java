package com.linecorp.moments;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.api.model.UsersResponse;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.ui.common.adapter.Page;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.volley.MyException;
import com.linecorp.moments.util.volley.MyVolley;
import com.linecorp.moments.api.ApiResultCode;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.model.AccessToken;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers of the following, notification and profile tabs: people and posts made through the app's API, the main screen on a tab. */
public final class Tabs {

    private static final List<String> FINISHED = new CopyOnWriteArrayList<>();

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

    /** The app is signed in again as the user whose session key (AccountHelper.getAuthKey()) was kept. */
    public static void resume(User user, String session) {
        AccountHelper.setAuthKey(session);
        AccountHelper.setCurrentUser(user);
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

    /**
     * Signs up the account the LINE SDK of this install logs in (its own mid and token), registered and kept as
     * LoginActivity and RegisterActivity do, so that calls made with the LINE token are the account's own.
     */
    public static User lineSignUp() throws Exception {
        LineAuthManager auth = LineSdkContextManager.getSdkContext().getAuthManager();
        auth.login(null);
        idle();
        final AccessToken line = auth.getAccessToken();
        final User user = AccountHelper.getDefaultUser();
        user.setAccountId(line.mid);
        user.setAccountProvider(AccountHelper.AccountProvider.Line);
        user.setDisplayName("Line Friend");
        new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), line.accessToken, user, this);
            }
        }.run();
        user.setId("l" + line.mid.substring(1, 9));
        user.setAgreementVersion(PreferenceHelper.getVersion());
        user.setCountryCode(PreferenceHelper.getCountryCode());
        MyProfile profile = ok(new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.login(app(), line.accessToken, user, this);
            }
        }).getResult();
        AccountHelper.setCurrentUser(profile.getUserInfo());
        AccountHelper.setTempAuthKey(null);
        return profile.getUserInfo();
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
        FINISHED.clear();
        MyVolley.getRequestQueue().addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
            public void onRequestFinished(Request<Object> request) {
                FINISHED.add(request.getUrl());
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(tab).performClick();
        idle();
        return main;
    }

    /** The last API call to the path that finished since open(), or null. */
    public static String lastCall(String path) {
        for (int i = FINISHED.size() - 1; i >= 0; i--) {
            if (FINISHED.get(i).contains(path)) {
                return FINISHED.get(i);
            }
        }
        return null;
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

    /** A finger's tap (down, up) on a view that handles touches itself, as the feed cells do. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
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
