package com.linecorp.moments.ui.home;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.moments.Calls;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Helpers of the home tab tests: a person signed up through the app's API whose feed is narrowed to a country of
 * their own (so what they see is only what the test made), posts made through the app's API, the main screen, and a
 * finger's taps and drags.
 */
final class HomeTab {

    static final Random RANDOM = new Random();

    /** A country code no one else posts in. */
    static String newCountry() {
        return "x" + Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 6);
    }

    /** A new person, signed in, whose popular feed shows the given country (contentLocation, as in settings). */
    static User signUpIn(String country) throws Exception {
        final User user = Calls.signUp();
        user.setContentLocation(country);
        AccountHelper.setCurrentUser(ok(new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.updateUser(app(), user, this);
            }
        }).getResult().getUserInfo());
        return user;
    }

    /** A public post of the signed-in person, in a country, at a place (id, name, point). */
    static long post(String title, String country, String placeId, double lng, double lat) throws Exception {
        final SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", "v" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", country);
        feed.setString("title", title);
        feed.setInt("status", 1);
        if (placeId != null) {
            feed.setString("placeId", placeId);
            feed.setString("placeName", "Place " + placeId);
            feed.setString("placeAddress", "1 Street " + placeId);
            feed.setDouble("placeX", lng);
            feed.setDouble("placeY", lat);
        }
        feed.setDefaultGeometry(GeometryHelper.createPoint(lng, lat));
        return ok(new Calls.Call<LongResponse>() {
            public void send() {
                ApiHelper.createFeed(app(), feed, false, this);
            }
        }).getResult();
    }

    /** The device is at this point, with location on (high accuracy) and the app allowed to use it. */
    static void locate(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * MainActivity as the launcher flow starts it. First, as in a fresh process: UIHelper.CONTEXT and LocationHelper
     * keep the first Application made in this JVM (Robolectric makes one per test).
     */
    static MainActivity main() throws Exception {
        UIHelper.CONTEXT = app();
        ReflectionHelpers.setStaticField(LocationHelper.class, "sInstance", null);
        LocationHelper.init(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** The screen on top of the home tab. */
    static BaseNestedFragment top(MainActivity main) {
        return ((MainFragment) main.findViewById(R.id.homeFrame).getTag()).getTopChildFragment();
    }

    /** Runs the main looper for half a second of app time, with the background replies landing meanwhile. */
    static void idle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(3);
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds (20 s at most); then half a second more. */
    static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("not within 20 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(3);
        }
        idle();
    }

    /** A finger's tap at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's drag by (dx, dy) from (x, y) of the view, in small steps. */
    static void drag(View view, float x, float y, float dx, float dy) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle();
    }

    private HomeTab() {
    }
}
