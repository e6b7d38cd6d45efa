package com.linecorp.moments.ui.home;

import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.linecorp.moments.Host;
import com.linecorp.moments.Launcher;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

import static com.linecorp.moments.ui.home.HomeJobsTest.RANDOM;
import static com.linecorp.moments.ui.home.HomeJobsTest.idle;
import static com.linecorp.moments.ui.home.HomeJobsTest.post;
import static com.linecorp.moments.ui.home.HomeJobsTest.signUpIn;
import static com.linecorp.moments.ui.home.HomeJobsTest.top;
import static com.linecorp.moments.ui.home.HomeJobsTest.unique;
import static com.linecorp.moments.ui.home.HomeJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Jobs of the map (MapFragment and its InfoDrawer), opened from the home tab's map icon or as a profile opens it,
 * against the server replacement. Moments are posted at a random spot (other tests post elsewhere), the device there.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {

    private final double fLat = -40 + RANDOM.nextDouble() * 80, fLng = -160 + RANDOM.nextDouble() * 320;
    private MainActivity fMain;
    private MapFragment fMap;
    private GoogleMap fGoogleMap;

    @BeforeClass
    public static void host() {
        Host.start();
    }

    /** The moments around the device show as one cluster; zooming in (my location) splits it; for one moment. */
    @Test
    public void exploreMapReclusteredOnCameraChange() throws Exception {
        Set<Long> posted = postAround();
        openFromHome();
        until(() -> ids(markers(0.5)).size() == 1 && markers(0.5)[0].getFeature().getLong("clusterCount", 1) == 3);

        HomeJobsTest.sLauncher.tap(fMain.findViewById(R.id.my_location));
        until(() -> ids(markers(0.5)).equals(posted));
        assertEquals(13f, fGoogleMap.getCameraPosition().zoom, 0.01);
        FeatureMarker single = markers(0.5)[0];
        tap(single);
        until(() -> ids(cells()).equals(Set.of(single.getFeature().getId())));
    }

    /**
     * A tap on a cluster lists its moments in the drawer and a cell opens the viewer; Back returns to the map with
     * the drawer open, then closes the drawer, then leaves the map.
     */
    @Test
    public void tapMarkerListsClusterInDrawer() throws Exception {
        Set<Long> posted = postAround();
        openFromHome();
        until(() -> ids(markers(0.5)).size() == 1);

        tap(markers(0.5)[0]);
        until(() -> ids(cells()).equals(posted));
        HomeJobsTest.sLauncher.tap(cells()[2]);
        until(() -> top(fMain) instanceof EndFragment);

        fMain.onBackPressed();
        until(() -> top(fMain) == fMap && fMap.getView() != null && ids(cells()).equals(posted));
        InfoDrawer drawer = fMap.getView().findViewById(R.id.jansDrawer);
        assertTrue(drawer.isOpen());
        fMain.onBackPressed();
        idle();
        assertFalse(drawer.isOpen());
        assertSame(fMap, top(fMain));
        fMain.onBackPressed();
        until(() -> top(fMain) instanceof HomeFragment);
    }

    /** From a profile: one person's map fits the envelope of their moments and shows only theirs. */
    @Test
    public void userMapFitsTheirMoments() throws Exception {
        User user = signUpIn(unique("x"));
        Set<Long> theirs = Set.of(post("near", "jp", null, fLng, fLat), post("far", "jp", null, fLng + 1, fLat + 1));
        signUpIn(unique("x"));
        post("someone else's", "jp", null, fLng + 0.5, fLat + 0.5);
        HomeJobsTest.locate(0, 0);
        fMain = HomeJobsTest.main();
        top(fMain).addFragment(MapFragment.newInstance(String.valueOf(user.getUserId())));
        ready();

        until(() -> ids(markers(2)).equals(theirs));
        LatLng target = fGoogleMap.getCameraPosition().target;
        assertEquals(fLat + 0.5, target.latitude, 0.05);
        assertEquals(fLng + 0.5, target.longitude, 0.05);
    }

    /** Three moments of a new person, 0.02 degrees apart around the spot. */
    private Set<Long> postAround() throws Exception {
        signUpIn(unique("x"));
        Set<Long> ids = new HashSet<>();
        for (int i = -1; i <= 1; i++) {
            ids.add(post("map " + i, "jp", null, fLng + i * 0.02, fLat));
        }
        return ids;
    }

    /** The device at the spot, MainActivity, a tap on the home tab's map icon. */
    private void openFromHome() throws Exception {
        HomeJobsTest.locate(fLat, fLng);
        fMain = HomeJobsTest.main();
        HomeJobsTest.sLauncher.tap(((ActionBar) fMain.findViewById(R.id.action_bar)).getLeftImage());
        ready();
    }

    private void ready() throws Exception {
        until(() -> top(fMain) instanceof MapFragment && top(fMain).getView() != null);
        fMap = (MapFragment) top(fMain);
        ((SupportMapFragment) fMap.getChildFragmentManager().findFragmentById(R.id.google_map))
                .getMapAsync(map -> fGoogleMap = map);
        until(() -> fGoogleMap != null);
    }

    /** A finger on the marker's pin, which stands above its point: down, and up there 50 ms later. */
    private void tap(FeatureMarker marker) throws Exception {
        Point point = fGoogleMap.getProjection().toScreenLocation(marker.getMarker().getPosition());
        HomeJobsTest.sLauncher.drag(fMain.getWindow().getDecorView(), point.x, point.y - 10, point.x, point.y - 10, 50);
    }

    /** The moments' markers the map shows (faded-out ones gone) within so many degrees of the spot. */
    private FeatureMarker[] markers(double degrees) {
        LongSparseArray<FeatureMarker> all = ReflectionHelpers.getField(fMap, "fFeatureMarkers");
        Set<FeatureMarker> shown = new HashSet<>();
        for (int i = 0; i < all.size(); i++) {
            LatLng at = all.valueAt(i).getMarker().getPosition();
            if (all.valueAt(i).getMarker().getAlpha() > 0
                    && Math.abs(at.latitude - fLat) < degrees && Math.abs(at.longitude - fLng) < degrees) {
                shown.add(all.valueAt(i));
            }
        }
        return shown.toArray(new FeatureMarker[0]);
    }

    /** The drawer's cells. */
    private FeedCell[] cells() {
        RecyclerView list = fMap.getView().findViewById(R.id.rv);
        FeedCell[] cells = new FeedCell[list.getChildCount()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (FeedCell) list.getChildAt(i);
        }
        return cells;
    }

    private static Set<Long> ids(Object[] items) {
        Set<Long> ids = new HashSet<>();
        for (Object item : items) {
            ids.add(item instanceof FeatureMarker ? ((FeatureMarker) item).getFeature().getId()
                    : ((FeedCell) item).getData() == null ? 0 : ((FeedCell) item).getData().getId());
        }
        return ids;
    }

    /** After a pan: a finger drags the map, then taps the cluster's pin; the drawer opens with its moments. */
    @Test
    public void markerTappedAfterAPanListsItsMoments() throws Exception {
        Set<Long> posted = postAround();
        openFromHome();
        until(() -> ids(markers(0.5)).size() == 1);
        View map = fMap.getView().findViewById(R.id.google_map);
        int[] at = new int[2];
        map.getLocationInWindow(at);
        Launcher finger = new Launcher(null);
        float x = at[0] + map.getWidth() / 2f, y = at[1] + map.getHeight() / 2f;
        finger.drag(map, x, y, x + 30, y + 30, 300);
        until(() -> ids(markers(0.5)).size() == 1);

        Point point = fGoogleMap.getProjection().toScreenLocation(markers(0.5)[0].getMarker().getPosition());
        finger.drag(map, at[0] + point.x, at[1] + point.y - 10, at[0] + point.x, at[1] + point.y - 10, 50);
        until(() -> ids(cells()).equals(posted));
        assertTrue(((InfoDrawer) fMap.getView().findViewById(R.id.jansDrawer)).isOpen());
    }
}
