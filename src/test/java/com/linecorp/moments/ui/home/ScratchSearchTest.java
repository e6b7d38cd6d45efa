package com.linecorp.moments.ui.home;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.LongResponse;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.naver.maroon.feature.SimpleFeature;
import com.naver.maroon.util.GeometryHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchSearchTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30); }
    }

    static void dump(View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String txt = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + (v.isShown() ? "" : " (hidden)") + txt);
        if (v instanceof ViewGroup && !(v instanceof ListView && false)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Calls.signUp();
        final String tag = "tag" + UUID.randomUUID().toString().substring(0, 8);
        final String place = "pl" + UUID.randomUUID().toString().substring(0, 8);
        final SimpleFeature feed = new SimpleFeature();
        feed.setString("video_obs_hash", "v" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("thumbnail_obs_hash", "a" + UUID.randomUUID().toString().replace("-", ""));
        feed.setString("countryCode", ApiHelper.getUserCountry());
        feed.setString("title", "hello #" + tag);
        feed.setString("placeId", place);
        feed.setString("placeName", "Place " + place);
        feed.setString("placeAddress", "Street 1");
        feed.setDouble("placeX", 10.5);
        feed.setDouble("placeY", 20.5);
        feed.setInt("status", 1);
        feed.setDefaultGeometry(GeometryHelper.createPoint(10.5, 20.5));
        Calls.ok(new Calls.Call<LongResponse>() {
            public void send() {
                ApiHelper.createFeed(Calls.app(), feed, false, this);
            }
        });
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ((ActionBar) main.findViewById(R.id.action_bar)).getRightImage().performClick();
        settle();
        View search = main.findViewById(R.id.detectView);

        search.findViewWithTag("TAG_TYPE").performClick();
        ((EditText) search.findViewById(R.id.edittext)).setText(tag.substring(0, 6));
        settle();
        settle();
        ViewGroup vp = search.findViewById(R.id.vp);
        search.findViewById(R.id.tab_menu).findViewWithTag("PLACE_TYPE").performClick();
        settle();
        ((EditText) search.findViewById(R.id.edittext)).setText(place.substring(0, 6));
        for (int k = 0; k < 20; k++) { settle(); View pg = vp.findViewWithTag("PLACE_TYPE"); System.out.println("k " + k + " " + ((ListView) pg.findViewById(R.id.search_result)).getAdapter().getCount()); }
        View page = vp.findViewWithTag("PLACE_TYPE");
        ListView lv = page.findViewById(R.id.search_result);
        System.out.println("count " + lv.getCount() + " children " + lv.getChildCount());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                if (c instanceof com.linecorp.moments.ui.search.SearchFragment) {
                    java.lang.reflect.Field ff = c.getClass().getDeclaredField("fCurrentTab"); ff.setAccessible(true);
                    System.out.println("current tab " + ff.get(c) + " vp item " + ((android.support.v4.view.ViewPager) vp).getCurrentItem());
                }
            }
        }
        System.out.println("adapter " + lv.getAdapter().getCount() + " attached " + lv.isAttachedToWindow() + " text " + ((EditText) search.findViewById(R.id.edittext)).getText());
        com.linecorp.moments.model.AutoComplete ac = Calls.ok(new Calls.Call<com.linecorp.moments.model.AutoComplete>() {
            public void send() {
                ApiHelper.getAutoComplete(Calls.app(), "/search/place/autocomplete", place.substring(0, 6), this);
            }
        });
        System.out.println("direct " + new com.google.gson.Gson().toJson(ac));
        lv.getChildAt(0).performClick();
        settle();
        settle();
        dump(main.findViewById(R.id.homeFrame), "R ");
        main.findViewById(R.id.map_wrap).performClick();
        android.content.Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("next " + next);
        com.linecorp.moments.ui.search.MapActivity ma = Robolectric.buildActivity(com.linecorp.moments.ui.search.MapActivity.class, next).setup().get();
        settle();
        dump(ma.getWindow().getDecorView(), "M ");

    }
}
