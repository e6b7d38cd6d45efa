/*
 * Drives search from MainActivity's home tab through Robolectric against the server replacement:
 * it types into the search field, waits for rows on the tab page picked by its tag, and taps
 * through to a profile, a hashtag result, a place result and the place's full-screen MapActivity.
 * openSearch must run first in each test, because it sets fMain and fSearch, which page and type
 * read. People, posts, waiting, the device location and the top fragment all come from
 * HomeJobsTest's static helpers. Tags, countries and places are made unique per test, so each
 * result list holds only that test's posts.
 */
package com.linecorp.moments.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.linecorp.moments.Calls;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.profile.UserProfileFragment;
import com.linecorp.moments.ui.search.MapActivity;
import com.linecorp.moments.ui.search.PlaceResultFragment;
import com.linecorp.moments.ui.search.SearchFragment;
import com.linecorp.moments.ui.search.TagResultFragment;
import com.linecorp.moments.ui.search.view.SearchCell;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static com.linecorp.moments.ui.home.HomeJobsTest.title;
import static com.linecorp.moments.ui.home.HomeJobsTest.RANDOM;
import static com.linecorp.moments.ui.home.HomeJobsTest.idle;
import static com.linecorp.moments.ui.home.HomeJobsTest.locate;
import static com.linecorp.moments.ui.home.HomeJobsTest.post;
import static com.linecorp.moments.ui.home.HomeJobsTest.unique;
import static com.linecorp.moments.ui.home.HomeJobsTest.signUpIn;
import static com.linecorp.moments.ui.home.HomeJobsTest.top;
import static com.linecorp.moments.ui.home.HomeJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of search (SearchFragment, from the home tab's search icon) and of the hashtag and place screens it opens,
 * with the place's full-screen map, against the server replacement. Tags, places and people are new for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    /**
     * Set by openSearch to a freshly launched MainActivity. Its top fragment and views are read
     * after each tap.
     */
    private MainActivity fMain;
    /**
     * Root view of the SearchFragment on top. Its ViewPager holds one page per tab, found by the
     * tag strings "USER_TYPE", "TAG_TYPE" and "PLACE_TYPE".
     */
    private View fSearch;

    /**
     * Starts the server replacement once for the class, before any test signs up or posts.
     */
    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** The people tab finds a person as one types; a tap opens their profile and keeps them as a recent search. */
    @Test
    public void searchPeopleOpensProfileAndKeepsRecent() throws Exception {
        User someone = signUpIn(unique("x"));
        openSearch();
        // The query is the id without its first character, so only a match on part of the id can
        // find the person. The count of 1 expects no other person's id to contain that remainder.
        ListView found = type("USER_TYPE", someone.getId().substring(1));
        assertEquals(1, found.getCount());

        found.getChildAt(0).performClick();
        until(() -> top(fMain) instanceof UserProfileFragment);
        // Back from the profile must return to SearchFragment, whose people page now shows the
        // tapped person in its recent list.
        fMain.onBackPressed();
        until(() -> top(fMain) instanceof SearchFragment);
        ListView recent = page("USER_TYPE").findViewById(R.id.recent_result);
        assertEquals(1, recent.getCount());
        assertEquals(someone.getUserId(), ((User) recent.getAdapter().getItem(0)).getUserId());
    }

    /** A hashtag's posts, most liked first on the popular tab, newest first on the recent tab. */
    @Test
    public void tagPostsByLikesOrRecency() throws Exception {
        // A fresh tag and country keep every other test's posts out of both the tag result and the
        // feed.
        String tag = unique("t");
        String country = unique("x");
        signUpIn(country);
        // "liked" is posted before "newer", so only the like below can put it first on the popular
        // tab, while the recent tab puts "newer" first.
        long liked = post("liked #" + tag, country, null, 0, 0);
        post("newer #" + tag, country, null, 0, 0);
        ok(new Calls.Call<ApiResponse>() {
            public void send() {
                ApiHelper.likeFeed(app(), liked, this);
            }
        });
        openSearch();
        // Switches to the tag tab before typing, since type waits on that tab page's own result
        // list.
        fSearch.findViewById(R.id.tab_menu).findViewWithTag("TAG_TYPE").performClick();
        type("TAG_TYPE", tag).getChildAt(0).performClick();
        until(() -> top(fMain) instanceof TagResultFragment);

        RecyclerView list = (RecyclerView) fMain.findViewById(R.id.rv);
        // Waits until position 1 is bound, so both posts are shown before the order at position 0
        // is checked.
        until(() -> title(list, 1) != null);
        assertEquals("liked #" + tag, title(list, 0));
        assertEquals("2 posts", ((TextView) fMain.findViewById(R.id.post)).getText().toString());
        fMain.findViewById(R.id.tab_recent).performClick();
        until(() -> ("newer #" + tag).equals(title(list, 0)));
    }

    /**
     * Places: the place tab's hot list shows the places of the person's country, "current location" the
     * places near the device; a place shows its posts, their count and a map image, which opens the place on a
     * full-screen map at street level with the device's place, where the my-location button goes; close leaves it.
     */
    @Test
    public void placeTabPlacePostsAndFullScreenMap() throws Exception {
        // Each coordinate falls between -40 and 40 degrees, so the place is unlikely to sit near
        // posts made by other tests.
        double lat = -40 + RANDOM.nextDouble() * 80, lng = -40 + RANDOM.nextDouble() * 80;
        String country = unique("x"), place = unique("p");
        signUpIn(country);
        // post gives the place the address "1 Street " plus its id, which is the text waited for
        // below.
        post("one", country, place, lng, lat);
        post("two", country, place, lng, lat);
        // Puts the device 0.01 degrees north of the place, so "current location" lists the place
        // and the full map shows two distinct markers.
        locate(lat + 0.01, lng);
        openSearch();
        fSearch.findViewById(R.id.tab_menu).findViewWithTag("PLACE_TYPE").performClick();
        ViewGroup hot = page("PLACE_TYPE").findViewById(R.id.hot_search);
        // Exactly one hot place is expected, since the person's country is new and only this place
        // was posted there.
        until(() -> hot.getChildCount() == 1 && place.equals(((Place) ((SearchCell) hot.getChildAt(0)).getData()).id));
        ViewGroup current = page("PLACE_TYPE").findViewById(R.id.additional_container);
        TextView address = current.findViewById(R.id.text_02);
        until(() -> ("1 Street " + place).equals(address.getText().toString()) && address.isShown());
        // Tapping the current-location row searches the places near the device; only the new place
        // is expected.
        current.getChildAt(0).performClick();
        ListView found = page("PLACE_TYPE").findViewById(R.id.search_result);
        until(() -> found.getChildCount() == 1);

        found.getChildAt(0).performClick();
        until(() -> top(fMain) instanceof PlaceResultFragment);
        RecyclerView list = (RecyclerView) fMain.findViewById(R.id.rv);
        ImageView image = (ImageView) fMain.findViewById(R.id.map_image);
        until(() -> title(list, 1) != null && image.getDrawable() != null);
        // The count shows the two posts made at the place.
        assertEquals("2", ((TextView) fMain.findViewById(R.id.cluster_count)).getText().toString());

        fMain.findViewById(R.id.map_wrap).performClick();
        // The tap only records the started intent, so the test builds MapActivity from that intent
        // itself.
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, shadowOf(fMain).getNextStartedActivity())
                .setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);
        // The camera opens on the place at zoom 16.5. Positions are compared as strings.
        assertEquals(new CameraPosition(new LatLng(lat, lng), 16.5f, 0, 0).toString(), map[0].getCameraPosition().toString());
        Set<String> marked = new HashSet<>();
        // Marker positions go into a set as strings, so the check ignores marker order.
        for (Marker marker : ReflectionHelpers.<List<Marker>>callInstanceMethod(map[0], "getMarkers")) {
            marked.add(marker.getPosition().toString());
        }
        // One marker stands at the place and one at the device, 0.01 degrees north.
        assertEquals(Set.of(new LatLng(lat, lng).toString(), new LatLng(lat + 0.01, lng).toString()), marked);
        activity.findViewById(R.id.my_location).performClick();
        idle();
        // The my-location button moves the camera to the device at zoom 10.
        assertEquals(new CameraPosition(new LatLng(lat + 0.01, lng), 10f, 0, 0).toString(),
                map[0].getCameraPosition().toString());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    /** MainActivity, a tap on the home tab's search icon. */
    private void openSearch() throws Exception {
        // HomeJobsTest.main resets the app's static context and location helper before starting
        // the activity.
        fMain = HomeJobsTest.main();
        ((ActionBar) fMain.findViewById(R.id.action_bar)).getRightImage().performClick();
        // Waits for the view as well, since fSearch is taken from it next.
        until(() -> top(fMain) instanceof SearchFragment && top(fMain).getView() != null);
        fSearch = top(fMain).getView();
    }

    private View page(String type) {
        return fSearch.findViewById(R.id.vp).findViewWithTag(type);
    }

    /** Types the text and waits for the tab's results. */
    private ListView type(String type, String text) throws Exception {
        ((EditText) fSearch.findViewById(R.id.edittext)).setText(text);
        // Waits for at least one row. A query that matches nothing fails the test once until's 20
        // seconds run out.
        ListView found = page(type).findViewById(R.id.search_result);
        until(() -> found.getChildCount() > 0);
        return found;
    }
}
