package com.linecorp.moments.ui.home;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.linecorp.moments.Host;
import com.linecorp.moments.R;
import com.linecorp.moments.SeedAccess;
import com.linecorp.moments.ui.MainActivity;
import com.linecorp.moments.ui.MainFragment;
import com.linecorp.moments.ui.common.widget.FeedCell;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import static com.linecorp.moments.Calls.runUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        SeedAccess.posts(3);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView rv = main.findViewById(R.id.rv);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rv.getChildCount() > 0 && ((FeedCell) rv.getChildAt(0)).getData() != null;
            }
        });
        System.out.println("children " + rv.getChildCount() + " items " + rv.getAdapter().getItemCount());
        FeedCell cell = (FeedCell) rv.getChildAt(0);
        tap(cell);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("top " + f);
            for (Fragment c : f.getChildFragmentManager().getFragments()) System.out.println("   child " + c);
        }
    }

    @Test
    public void exploreMap() throws Exception {
        ShadowLog.stream = System.out;
        SeedAccess.posts(3);
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location loc = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        loc.setLatitude(35.67); loc.setLongitude(139.71); loc.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(loc);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        com.linecorp.moments.ui.ActionBar bar = main.findViewById(R.id.action_bar);
        bar.getLeftImage().performClick();
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50); }
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            System.out.println("top " + f);
            for (Fragment c : f.getChildFragmentManager().getFragments()) {
                System.out.println("   child " + c + " " + c.getView());
                for (Fragment d : c.getChildFragmentManager().getFragments()) System.out.println("      " + d + " " + d.getView());
                if (c instanceof com.linecorp.moments.ui.map.MapFragment) {
                    java.lang.reflect.Field ff = c.getClass().getDeclaredField("fFeatureMarkers"); ff.setAccessible(true);
                    android.util.LongSparseArray<?> arr = (android.util.LongSparseArray<?>) ff.get(c);
                    System.out.println("markers " + arr.size());
                    for (int i = 0; i < arr.size(); i++) {
                        com.linecorp.moments.ui.map.FeatureMarker fm = (com.linecorp.moments.ui.map.FeatureMarker) arr.valueAt(i);
                        System.out.println("  " + fm.getFeature().getId() + " " + fm.getFeature().getLong("clusterCount", 1) + " " + fm.getMarker().getPosition() + " a=" + fm.getMarker().getAlpha()+ " icon=" + fm.getMarker().getIcon());
                    }
                    Fragment d = c.getChildFragmentManager().getFragments().get(0);
                    ((com.google.android.gms.maps.SupportMapFragment) d).getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
                        public void onMapReady(com.google.android.gms.maps.GoogleMap m) { System.out.println("camera " + m.getCameraPosition().target + " z" + m.getCameraPosition().zoom);
                          android.graphics.Point pt = m.getProjection().toScreenLocation(((com.linecorp.moments.ui.map.FeatureMarker) arr.valueAt(0)).getMarker().getPosition());
                          int[] xy = new int[2]; d.getView().getLocationInWindow(xy);
                          System.out.println("tap at " + pt + " + " + xy[0] + "," + xy[1]);
                          long t = SystemClock.uptimeMillis();
                          View decor = main.getWindow().getDecorView();
                          decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + pt.x, xy[1] + pt.y - 10, 0));
                          decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0] + pt.x, xy[1] + pt.y - 10, 0));
                        }
                    });
                    for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50); }
                    RecyclerView list = c.getView().findViewById(R.id.rv);
                    System.out.println("list " + list.getChildCount() + " / " + list.getAdapter().getItemCount() + " skin top " + c.getView().findViewById(R.id.drawerSkin).getTop() + " vis " + c.getView().findViewById(R.id.drawerSkin).getVisibility());
                    for (int i = 0; i < list.getChildCount(); i++) System.out.println("  cell " + ((FeedCell) list.getChildAt(i)).getData());
                }
            }
        }
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
