package com.linecorp.moments.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.api.model.UserProfileResponse;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.BaseNestedFragment;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.end.view.EndCell;
import com.linecorp.moments.ui.login.LoginActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.UIHelper;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs of the home tab's popular feed (HomeFragment) in MainActivity, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** The feed loads page by page (70 a page) as the person scrolls; a finger's pull shows what is new. */
    @Test
    public void browsePopularFeedPagedAndPulledToRefresh() throws Exception {
        String country = unique("x");
        signUpIn(country);
        for (int i = 0; i < 71; i++) {
            post("hot " + i, country, null, 0, 0);
        }
        MainActivity main = main();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv);
        until(() -> "hot 70".equals(title(list, 0)));
        assertEquals(71, list.getAdapter().getItemCount());
        list.scrollToPosition(70);
        until(() -> "hot 0".equals(title(list, 70)));

        list.scrollToPosition(0);
        post("fresh", country, null, 0, 0);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) main.findViewById(R.id.pullToRefresh);
        sLauncher.pull(pull);
        until(() -> "fresh".equals(title(list, 0)));
        assertEquals(72, list.getAdapter().getItemCount());
    }

    /** A tapped cell opens the viewer on that moment. */
    @Test
    public void openFeedItemInViewer() throws Exception {
        String country = unique("x");
        signUpIn(country);
        long first = post("first", country, null, 0, 0);
        post("second", country, null, 0, 0);
        MainActivity main = main();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv);
        until(() -> "first".equals(title(list, 1)));

        sLauncher.tap(cell(list, 1));
        until(() -> top(main) instanceof EndFragment);
        ViewPager pager = top(main).getView().findViewById(R.id.vp);
        until(() -> pager.findViewWithTag(1) instanceof EndCell && pager.getCurrentItem() == 1);
        assertEquals(first, ((EndCell) pager.findViewWithTag(1)).getItem().getId());
    }

    /** On the empty state of a country without moments, "see worldwide" clears the content location. */
    @Test
    public void setWorldwideOnEmptyFeed() throws Exception {
        String elsewhere = unique("x");
        signUpIn(elsewhere);
        post("elsewhere", elsewhere, null, 0, 0);
        signUpIn(unique("x"));
        MainActivity main = main();
        View empty = main.findViewById(R.id.empty_container);
        until(() -> empty.getVisibility() == View.VISIBLE);

        sLauncher.tap(main.findViewById(R.id.set_worldwide));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv);
        until(() -> title(list, 0) != null);
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals("", ok(new Calls.Call<UserProfileResponse>() {
            public void send() {
                ApiHelper.getUserProfile(app(), AccountHelper.getUserId(), this);
            }
        }).getResult().getUserInfo().getContentLocation());
    }

    /** The same button asks a person who is not logged in (any more) to log in. */
    @Test
    public void setWorldwideAsksToLogIn() throws Exception {
        signUpIn(unique("x"));
        MainActivity main = main();
        View empty = main.findViewById(R.id.empty_container);
        until(() -> empty.getVisibility() == View.VISIBLE);
        AccountHelper.resetAccountInfo();

        sLauncher.tap(main.findViewById(R.id.set_worldwide));
        sLauncher.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        assertEquals(LoginActivity.class, sLauncher.top().getClass());
    }

    // ---- helpers of the home tab tests (people and posts made through the app's API, the device, a finger)

    static final Random RANDOM = new Random();
    /** The device's part: the task of MainActivity, a person's finger. */
    static Launcher sLauncher;

    /** A new name (a country code, a tag, a place id) no one else uses. */
    static String unique(String prefix) {
        return prefix + Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 7);
    }

    /** A new person, signed in, whose feed and hot lists show only the country (contentLocation, as in settings). */
    static User signUpIn(String country) throws Exception {
        User user = Calls.signUp();
        user.setContentLocation(country);
        AccountHelper.setCurrentUser(ok(new Calls.Call<MyProfileResponse>() {
            public void send() {
                ApiHelper.updateUser(app(), user, this);
            }
        }).getResult().getUserInfo());
        return user;
    }

    /** A public post of the signed-in person in the country, at the point, at the place if one is named. */
    static long post(String title, String country, String placeId, double lng, double lat) throws Exception {
        SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", UUID.randomUUID().toString());
        feed.setString("thumbnail_obs_hash", UUID.randomUUID().toString());
        feed.setString("countryCode", country);
        feed.setString("title", title);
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

    /** The device stands at the point, location on (high accuracy), the app allowed to use it. */
    static void locate(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * MainActivity as the launcher flow starts it, in a fresh process: UIHelper.CONTEXT and LocationHelper keep the
     * first Application of the JVM (Robolectric makes one per test), so they are made anew.
     */
    static MainActivity main() throws Exception {
        UIHelper.CONTEXT = app();
        ReflectionHelpers.setStaticField(LocationHelper.class, "sInstance", null);
        LocationHelper.init(app());
        sLauncher = new Launcher(null);
        return (MainActivity) sLauncher.start(new Intent(app(), MainActivity.class));
    }

    /** The screen on top of the home tab. */
    static BaseNestedFragment top(MainActivity main) {
        return ((MainFragment) main.findViewById(R.id.homeFrame).getTag()).getTopChildFragment();
    }

    /** Half a second of app time on the main looper, the background replies landing meanwhile. */
    static void idle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(3);
        }
    }

    /** The main looper and its clock run until the condition holds (20 s at most), then half a second more. */
    static void until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("not within 20 s", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(3);
        }
        idle();
    }

    static FeedCell cell(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : (FeedCell) holder.itemView;
    }

    /** The title of the moment a grid shows at the position (null: none yet). */
    static String title(RecyclerView list, int position) {
        FeedCell cell = cell(list, position);
        return cell == null || cell.getData() == null ? null : cell.getData().getString("title", null);
    }

    /** A tab visited before comes back as it was left: home, a finger on the profile tab, then on home shows the feed. */
    @Test
    public void homeTabComesBackAfterAnotherTab() throws Exception {
        String country = unique("x");
        signUpIn(country);
        post("kept", country, null, 0, 0);
        MainActivity main = main();
        View home = main.findViewById(R.id.homeFrame);
        until(() -> "kept".equals(title((RecyclerView) home.findViewById(R.id.rv), 0)));

        sLauncher.tap(main.findViewById(R.id.profile));
        assertFalse(home.isShown());
        sLauncher.tap(main.findViewById(R.id.home));
        until(() -> home.findViewById(R.id.rv) != null && home.findViewById(R.id.rv).isShown()
                && "kept".equals(title((RecyclerView) home.findViewById(R.id.rv), 0)));
    }
}
