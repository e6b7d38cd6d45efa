package com.linecorp.moments.ui.home;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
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

import static com.linecorp.moments.Calls.app;
import static com.linecorp.moments.Calls.ok;
import static com.linecorp.moments.ui.home.HomeJobsTest.title;
import static com.linecorp.moments.ui.home.HomeTab.RANDOM;
import static com.linecorp.moments.ui.home.HomeTab.idle;
import static com.linecorp.moments.ui.home.HomeTab.newCountry;
import static com.linecorp.moments.ui.home.HomeTab.post;
import static com.linecorp.moments.ui.home.HomeTab.signUpIn;
import static com.linecorp.moments.ui.home.HomeTab.top;
import static com.linecorp.moments.ui.home.HomeTab.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs of search (SearchFragment, from the home tab's search icon) and of the hashtag and place screens it opens,
 * with the place's full-screen map, against the server replacement. Tags, places and people are new for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private MainActivity fMain;
    private View fSearch;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** J6: the people tab finds a person as one types; a tap opens their profile and keeps them as a recent search. */
    @Test
    public void searchPeopleOpensProfileAndKeepsRecent() throws Exception {
        User someone = signUpIn(newCountry());
        openSearch();
        ListView found = type("USER_TYPE", someone.getId().substring(1));
        assertEquals(1, found.getCount());

        found.getChildAt(0).performClick();
        until(() -> top(fMain) instanceof UserProfileFragment);
        fMain.onBackPressed();
        until(() -> top(fMain) instanceof SearchFragment);
        ListView recent = page("USER_TYPE").findViewById(R.id.recent_result);
        assertEquals(1, recent.getCount());
        assertEquals(someone.getUserId(), ((User) recent.getAdapter().getItem(0)).getUserId());
    }

    /** J6: the place tab's hot list shows the places of the person's country, and "current location" the places near by. */
    @Test
    public void placeTabShowsHotAndCurrentLocationPlaces() throws Exception {
        double lat = -40 + RANDOM.nextDouble() * 80, lng = -40 + RANDOM.nextDouble() * 80;
        String country = newCountry(), place = place();
        signUpIn(country);
        post("here", country, place, lng, lat);
        HomeTab.locate(lat, lng);
        openSearch();
        fSearch.findViewById(R.id.tab_menu).findViewWithTag("PLACE_TYPE").performClick();
        ViewGroup hot = page("PLACE_TYPE").findViewById(R.id.hot_search);
        until(() -> hot.getChildCount() == 1);
        assertEquals(place, ((Place) ((SearchCell) hot.getChildAt(0)).getData()).id);

        ViewGroup current = page("PLACE_TYPE").findViewById(R.id.additional_container);
        TextView address = current.findViewById(R.id.text_02);
        until(() -> address.getVisibility() == View.VISIBLE);
        assertEquals("1 Street " + place, address.getText().toString());
        current.getChildAt(0).performClick();
        ListView found = page("PLACE_TYPE").findViewById(R.id.search_result);
        until(() -> found.getChildCount() == 1);
        assertEquals(place, ((Place) ((SearchCell) found.getChildAt(0)).getData()).id);
    }

    /** J7: a hashtag's posts, most liked first on the popular tab, newest first on the recent tab. */
    @Test
    public void tagPostsByLikesOrRecency() throws Exception {
        String tag = "t" + place();
        String country = newCountry();
        signUpIn(country);
        long liked = post("liked #" + tag, country, null, 0, 0);
        post("newer #" + tag, country, null, 0, 0);
        ok(new Calls.Call<ApiResponse>() {
            public void send() {
                ApiHelper.likeFeed(app(), liked, this);
            }
        });
        openSearch();
        fSearch.findViewById(R.id.tab_menu).findViewWithTag("TAG_TYPE").performClick();
        type("TAG_TYPE", tag).getChildAt(0).performClick();
        until(() -> top(fMain) instanceof TagResultFragment);

        RecyclerView list = fMain.findViewById(R.id.rv);
        until(() -> title(list, 1) != null);
        assertEquals("liked #" + tag, title(list, 0));
        assertEquals("2 posts", ((TextView) fMain.findViewById(R.id.post)).getText().toString());
        fMain.findViewById(R.id.tab_recent).performClick();
        until(() -> ("newer #" + tag).equals(title(list, 0)));
    }

    /** J8: a place's posts with their count and the place's map image; the image opens the full-screen map. */
    @Test
    public void placePostsWithCountAndMap() throws Exception {
        String country = newCountry(), place = place();
        signUpIn(country);
        post("one", country, place, 10.5, 20.5);
        post("two", country, place, 10.5, 20.5);
        openSearch();
        fSearch.findViewById(R.id.tab_menu).findViewWithTag("PLACE_TYPE").performClick();
        type("PLACE_TYPE", place).getChildAt(0).performClick();
        until(() -> top(fMain) instanceof PlaceResultFragment);

        RecyclerView list = fMain.findViewById(R.id.rv);
        ImageView map = fMain.findViewById(R.id.map_image);
        until(() -> title(list, 1) != null && map.getDrawable() != null);
        assertEquals("2", ((TextView) fMain.findViewById(R.id.cluster_count)).getText().toString());

        fMain.findViewById(R.id.map_wrap).performClick();
        Intent next = shadowOf(fMain).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        Place shown = (Place) next.getSerializableExtra("Place");
        assertEquals(place, shown.id);
        assertEquals(2, shown.count);
    }

    /** J9: the full-screen map centres on the place at street level, marks it, and closes. */
    @Test
    public void placeOnFullScreenMap() throws Exception {
        Place place = new Place();
        place.id = place();
        place.name = "Place " + place.id;
        place.x = 10.5;
        place.y = 20.5;
        place.count = 2;
        MapActivity activity = Robolectric.buildActivity(MapActivity.class,
                new Intent(app(), MapActivity.class).putExtra("Place", place)).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.google_map)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);

        LatLng target = map[0].getCameraPosition().target;
        assertEquals(20.5, target.latitude, 1e-9);
        assertEquals(10.5, target.longitude, 1e-9);
        assertEquals(16.5f, map[0].getCameraPosition().zoom, 0.01);
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    private static String place() {
        return "p" + Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8);
    }

    /** MainActivity, a tap on the home tab's search icon. */
    private void openSearch() throws Exception {
        fMain = HomeTab.main();
        ((ActionBar) fMain.findViewById(R.id.action_bar)).getRightImage().performClick();
        until(() -> top(fMain) instanceof SearchFragment && top(fMain).getView() != null);
        fSearch = top(fMain).getView();
    }

    private View page(String type) {
        return fSearch.findViewById(R.id.vp).findViewWithTag(type);
    }

    /** Types the text and waits for the tab's results. */
    private ListView type(String type, String text) throws Exception {
        ((EditText) fSearch.findViewById(R.id.edittext)).setText(text);
        ListView found = page(type).findViewById(R.id.search_result);
        until(() -> found.getChildCount() > 0);
        assertNotNull(found.getChildAt(0));
        return found;
    }
}
