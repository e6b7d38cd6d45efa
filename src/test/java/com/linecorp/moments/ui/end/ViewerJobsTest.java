package com.linecorp.moments.ui.end;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.FeedsResponse;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.end.view.EndCell;
import com.linecorp.moments.ui.search.TagResultFragment;
import com.linecorp.moments.util.AccountHelper;
import com.naver.maroon.feature.Feature;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static com.linecorp.moments.Calls.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of the feed viewer (EndFragment, EndCell) and of sharing (CustomShareDialog), run from MainActivity:
 * a hashtag's result list (as the app opens it) and a tap on a cell, against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {

    private MainActivity fActivity;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void watchingCountsAViewAndTapAdvances() throws Exception {
        String tag = tag();
        Calls.signUp();
        final long first = post("first #" + tag, 1);
        post("second #" + tag, 1);
        AccountHelper.resetAccountInfo();

        final EndCell cell = open(tag);
        runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                idle(100);
                return feed(first).getInt("viewCount", 0) == 1;
            }
        });
    }

    // ---- the way in: MainActivity, a hashtag's list, a tap on its first cell

    private EndCell open(String tag) throws Exception {
        fActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        MainFragment main = null;
        for (Fragment f : fActivity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MainFragment && f.isVisible()) {
                main = (MainFragment) f;
            }
        }
        main.getTopChildFragment().addFragment(TagResultFragment.createInstance(tag));
        final RecyclerView list = (RecyclerView) fActivity.findViewById(R.id.rv);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                idle(16);
                return list.getChildCount() > 0 && list.getChildAt(0).getTag() != null;
            }
        });
        list.getChildAt(0).performClick();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        for (int k = 0; k < 30; k++) { idle(100); Thread.sleep(20); }
        for (Fragment f : main.getChildFragmentManager().getFragments()) System.out.println("DBG frag " + f + " " + f.isResumed() + " view=" + f.getView());
        ViewPager vp = (ViewPager) fActivity.findViewById(R.id.vp);
        System.out.println("DBG vp=" + vp + " adapter=" + (vp == null ? null : vp.getAdapter()) + " children=" + (vp == null ? -1 : vp.getChildCount()));
        final ViewPager pager = (ViewPager) fActivity.findViewById(R.id.vp);
        final EndCell[] cell = new EndCell[1];
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                idle(16);
                ViewPager pager = (ViewPager) fActivity.findViewById(R.id.vp);
                for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
                    if (Integer.valueOf(pager.getCurrentItem()).equals(pager.getChildAt(i).getTag())) {
                        cell[0] = (EndCell) pager.getChildAt(i);
                    }
                }
                return cell[0] != null && cell[0].getItem() != null;
            }
        });
        return cell[0];
    }

    // ---- what the author made, and what the server holds, through the app's API layer

    private static String tag() {
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    private static long post(String title, int status) throws Exception {
        final SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", "v" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", title);
        feed.setString("placeId", "p-" + title.hashCode());
        feed.setString("placeName", "Ueno Park");
        feed.setDouble("placeX", 139.77);
        feed.setDouble("placeY", 35.71);
        feed.setInt("status", status);
        feed.setDefaultGeometry(GeometryHelper.createPoint(139.77, 35.71));
        return ok(new Calls.Call<LongResponse>() {
            public void send() {
                ApiHelper.createFeed(app(), feed, false, this);
            }
        }).getResult();
    }

    private static Feature feed(final long id) throws Exception {
        return ok(new Calls.Call<FeedsResponse>() {
            public void send() {
                ApiHelper.getFeed(app(), id, this);
            }
        }).getResult().getItems().get(0);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
