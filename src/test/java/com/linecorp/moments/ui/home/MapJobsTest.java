package com.linecorp.moments.ui.home;

import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.common.InfoDrawer;
import com.linecorp.moments.ui.common.widget.FeedCell;
import com.linecorp.moments.ui.end.EndFragment;
import com.linecorp.moments.ui.map.FeatureMarker;
import com.linecorp.moments.ui.map.MapFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.linecorp.moments.ui.home.HomeTab.RANDOM;
import static com.linecorp.moments.ui.home.HomeTab.idle;
import static com.linecorp.moments.ui.home.HomeTab.locate;
import static com.linecorp.moments.ui.home.HomeTab.newCountry;
import static com.linecorp.moments.ui.home.HomeTab.post;
import static com.linecorp.moments.ui.home.HomeTab.signUpIn;
import static com.linecorp.moments.ui.home.HomeTab.top;
import static com.linecorp.moments.ui.home.HomeTab.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs of the map (MapFragment with its InfoDrawer), opened from the home tab's map icon or a profile's, against the
 * server replacement. Posts are made at a random spot of their own, with the device standing there.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private MainActivity fMain;
    private MapFragment fMap;
    private GoogleMap fGoogleMap;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** J4: the moments around the device show as one cluster marker; zooming in (my location) splits it. */
    @Test
    public void exploreMapClustersAndReclustersOnCameraChange() throws Exception {
        double lat = spot(), lng = 4 * spot();
        Set<Long> posted = postAround(lat, lng);
        openFromHome(lat, lng);
        until(() -> near(lat, lng).size() == 1 && near(lat, lng).get(0).getFeature().getLong("clusterCount", 1) == 3);

        fMain.findViewById(R.id.my_location).performClick();
        until(() -> ids(markers()).equals(posted));
        assertEquals(13f, fGoogleMap.getCameraPosition().zoom, 0.01);
    }

    /**
     * J5: a tap on a cluster marker lists its moments in the drawer and a cell opens the viewer; Back returns to the
     * map with the drawer open, then closes the drawer, then leaves the map.
     */
    @Test
    public void tapMarkerListsClusterInDrawer() throws Exception {
        double lat = spot(), lng = 4 * spot();
        Set<Long> posted = postAround(lat, lng);
        openFromHome(lat, lng);
        until(() -> near(lat, lng).size() == 1);

        tapAt(near(lat, lng).get(0).getMarker().getPosition());
        RecyclerView list = fMap.getView().findViewById(R.id.rv);
        until(() -> ids(cells(list)).equals(posted));
        FeedCell cell = (FeedCell) list.getChildAt(2);
        int[] at = new int[2];
        cell.getLocationInWindow(at);
        HomeTab.tap(fMain.getWindow().getDecorView(), at[0] + 5, at[1] + 5);
        until(() -> top(fMain) instanceof EndFragment);

        fMain.onBackPressed();
        until(() -> top(fMain) == fMap && fMap.getView() != null);
        InfoDrawer drawer = fMap.getView().findViewById(R.id.jansDrawer);
        RecyclerView again = fMap.getView().findViewById(R.id.rv);
        until(() -> drawer.isOpen() && ids(cells(again)).equals(posted));
        fMain.onBackPressed();
        idle();
        assertFalse(drawer.isOpen());
        assertTrue(top(fMain) == fMap);
        fMain.onBackPressed();
        until(() -> top(fMain) instanceof HomeFragment);
    }

    /** J4 from a profile: the map of one person fits the envelope of their moments and shows only theirs. */
    @Test
    public void userMapFitsTheirMoments() throws Exception {
        double lat = spot(), lng = 4 * spot();
        User user = signUpIn(newCountry());
        long near = post("near", "jp", null, lng, lat);
        long far = post("far", "jp", null, lng + 1, lat + 1);
        signUpIn(newCountry());
        post("someone else", "jp", null, lng + 0.5, lat + 0.5);
        locate(0, 0);
        fMain = HomeTab.main();
        top(fMain).addFragment(MapFragment.newInstance(String.valueOf(user.getUserId())));
        ready();

        until(() -> ids(markers()).equals(new HashSet<>(List.of(near, far))));
        LatLng target = fGoogleMap.getCameraPosition().target;
        assertEquals(lat + 0.5, target.latitude, 0.05);
        assertEquals(lng + 0.5, target.longitude, 0.05);
    }

    private static double spot() {
        return -40 + RANDOM.nextDouble() * 80;
    }

    /** Three moments of a new person a little apart, east of the spot. */
    private static Set<Long> postAround(double lat, double lng) throws Exception {
        signUpIn(newCountry());
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            ids.add(post("map " + i, "jp", null, lng + (i - 1) * 0.02, lat));
        }
        return ids;
    }

    /** The device at the spot, MainActivity, a tap on the home tab's map icon. */
    private void openFromHome(double lat, double lng) throws Exception {
        locate(lat, lng);
        fMain = HomeTab.main();
        ((ActionBar) fMain.findViewById(R.id.action_bar)).getLeftImage().performClick();
        ready();
    }

    private void ready() throws Exception {
        until(() -> top(fMain) instanceof MapFragment && top(fMain).getView() != null);
        fMap = (MapFragment) top(fMain);
        Fragment inner = fMap.getChildFragmentManager().findFragmentById(R.id.google_map);
        ((SupportMapFragment) inner).getMapAsync(map -> fGoogleMap = map);
        until(() -> fGoogleMap != null);
    }

    /** A finger on the map where the marker at this position stands (its pin rises above the point). */
    private void tapAt(LatLng position) throws Exception {
        Point point = fGoogleMap.getProjection().toScreenLocation(position);
        int[] at = new int[2];
        fMap.getView().findViewById(R.id.google_map).getLocationInWindow(at);
        HomeTab.tap(fMain.getWindow().getDecorView(), at[0] + point.x, at[1] + point.y - 10);
        idle();
    }

    /** The markers the map now shows for moments within half a degree of the point (other tests post elsewhere). */
    private List<FeatureMarker> near(double lat, double lng) throws Exception {
        List<FeatureMarker> near = new ArrayList<>();
        for (FeatureMarker marker : markers()) {
            LatLng at = marker.getMarker().getPosition();
            if (Math.abs(at.latitude - lat) < 0.5 && Math.abs(at.longitude - lng) < 0.5) {
                near.add(marker);
            }
        }
        return near;
    }

    /** The markers the map now shows for moments (faded-out ones gone). */
    private List<FeatureMarker> markers() throws Exception {
        Field field = MapFragment.class.getDeclaredField("fFeatureMarkers");
        field.setAccessible(true);
        LongSparseArray<?> all = (LongSparseArray<?>) field.get(fMap);
        List<FeatureMarker> shown = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            FeatureMarker marker = (FeatureMarker) all.valueAt(i);
            if (marker.getMarker().getAlpha() > 0) {
                shown.add(marker);
            }
        }
        return shown;
    }

    private static Set<Long> ids(List<?> items) {
        Set<Long> ids = new HashSet<>();
        for (Object item : items) {
            ids.add(item instanceof FeatureMarker ? ((FeatureMarker) item).getFeature().getId()
                    : ((FeedCell) item).getData() == null ? 0 : ((FeedCell) item).getData().getId());
        }
        return ids;
    }

    private static List<View> cells(RecyclerView list) {
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            cells.add(list.getChildAt(i));
        }
        return cells;
    }
}
