package scratchstubs;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;
import com.linecorp.moments.Host;
import com.linecorp.moments.model.User;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.LineLoginHelper;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.LoginListener;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicReference;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.encryption.LineSdkEncryptionFactory;
import jp.line.android.sdk.model.AccessToken;
import jp.naver.common.android.notice.AbstractLineNoticeListener;
import jp.naver.common.android.notice.LineNotice;
import jp.naver.common.android.notice.LineNoticeCallback;
import jp.naver.common.android.notice.model.NoticeCallbackResult;
import jp.naver.common.android.notice.notification.model.NotificationData;
import jp.naver.common.android.notice.notification.model.UnifiedNotices;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StubsScratchTest {

    @BeforeClass
    public static void host() {
        Host.start();
    }

    static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
    }

    @Test
    public void line() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final AtomicReference<Object> res = new AtomicReference<>();
        final AtomicReference<String> tok = new AtomicReference<>();
        new LineLoginHelper(new LoginListener() {
            public void onSuccess(User user, String accessToken) { res.set(user); tok.set(accessToken); }
            public void onError(Throwable e) { res.set(e); }
            public void onCancel() { res.set("cancel"); }
        }).login(activity);
        idle();
        assertTrue(String.valueOf(res.get()), res.get() instanceof User);
        User u = (User) res.get();
        System.out.println("user " + u.getAccountId() + " " + u.getDisplayName() + " " + u.getImageUrl() + " tok " + tok.get());
        assertTrue(tok.get().matches("LT\\.U[0-9a-f]{32}\\.\\d+"));
        assertTrue(tok.get().startsWith("LT." + u.getAccountId() + "."));
        assertTrue(new java.io.File(u.getImageUrl().substring(7)).length() > 0);
        AccessToken again = new jp.line.android.sdk.login.LineAuthManager(app).getAccessToken();
        assertEquals(tok.get(), again.accessToken);

        String e = LineSdkEncryptionFactory.getLineSdkEncryption().encrypt(app, 3455546, "secret-key");
        assertNotEquals("secret-key", e);
        assertEquals("secret-key", LineSdkEncryptionFactory.getLineSdkEncryption().decrypt(app, 3455546, e));
        try {
            String d = LineSdkEncryptionFactory.getLineSdkEncryption().decrypt(app, 1, e);
            assertNotEquals("secret-key", d);
        } catch (IllegalStateException expected) { }

        final AtomicReference<Object> login = new AtomicReference<>();
        ApiHelper.login(app, tok.get(), u, new ApiListener<MyProfileResponse>() {
            public void onSuccess(MyProfileResponse r) { login.set(r); }
            public void onError(Exception ex) { login.set(ex); }
        });
        for (int i = 0; i < 100 && login.get() == null; i++) idle();
        System.out.println("server login: " + login.get());
        LineSdkContextManager.getSdkContext().getAuthManager().logout();
        assertNull(LineSdkContextManager.getSdkContext().getAuthManager().getAccessToken());
    }

    @Test
    public void maps() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(0x1234);
        activity.setContentView(root);
        SupportMapFragment f = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(0x1234, f).commitNow();
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        f.getMapAsync(new OnMapReadyCallback() { public void onMapReady(GoogleMap m) { map.set(m); } });
        assertNull(map.get());
        idle();
        GoogleMap m = map.get();
        assertNotNull(m);
        View v = f.getView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1000, 800);
        final AtomicReference<CameraPosition> changed = new AtomicReference<>();
        m.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() { public void onCameraChange(CameraPosition p) { changed.set(p); } });
        m.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(37.5, 127), 10, 0, 0)));
        assertNull(changed.get());
        idle();
        assertEquals(10f, changed.get().zoom, 0);
        Projection p = m.getProjection();
        Point c = p.toScreenLocation(new LatLng(37.5, 127));
        assertEquals(new Point(500, 400), c);
        LatLng back = p.fromScreenLocation(new Point(123, 456));
        assertEquals(new Point(123, 456), p.toScreenLocation(back));
        // at zoom 10, 1 px of longitude = 360 / (256*1024) deg
        LatLng right = p.fromScreenLocation(new Point(500 + 256, 400));
        assertEquals(127 + 360.0 / 1024, right.longitude, 1e-9);
        System.out.println("dist 10px " + SphericalUtil.computeDistanceBetween(new LatLng(37.5, 127), p.fromScreenLocation(new Point(510, 400))));

        LatLngBounds b = new LatLngBounds(new LatLng(37.4, 126.9), new LatLng(37.6, 127.2));
        final boolean[] fin = new boolean[1];
        m.animateCamera(CameraUpdateFactory.newLatLngBounds(b, 50), new GoogleMap.CancelableCallback() {
            public void onFinish() { fin[0] = true; }
            public void onCancel() { }
        });
        idle();
        assertTrue(fin[0]);
        p = m.getProjection();
        Point sw = p.toScreenLocation(b.southwest), ne = p.toScreenLocation(b.northeast);
        System.out.println("fit " + m.getCameraPosition() + " sw " + sw + " ne " + ne);
        assertTrue(sw.x >= 49 && ne.x <= 951 && ne.y >= 49 && sw.y <= 751);
        assertTrue(sw.x <= 51 || ne.y <= 51);

        final Marker mk = m.addMarker(new MarkerOptions().position(new LatLng(37.5, 127)).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_ic_current)).anchor(0.5f, 0.5f));
        final Marker[] clicked = new Marker[1];
        m.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() { public boolean onMarkerClick(Marker k) { clicked[0] = k; return true; } });
        Point mp = m.getProjection().toScreenLocation(mk.getPosition());
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mp.x, mp.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mp.x, mp.y, 0));
        assertSame(mk, clicked[0]);
        mk.remove();
        clicked[0] = null;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mp.x, mp.y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mp.x, mp.y, 0));
        assertNull(clicked[0]);
        // drag pans
        LatLng before = m.getCameraPosition().target;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 400, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 400, 0));
        assertTrue(m.getCameraPosition().target.longitude > before.longitude);
    }

    @Test
    public void location() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(35.6); l.setLongitude(139.7); l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
        LocationHelper.init(app);
        idle();
        Location got = LocationHelper.getInstance().getLastLocation();
        System.out.println("last " + got);
        assertEquals(35.6, got.getLatitude(), 1e-9);
        final AtomicReference<Location> upd = new AtomicReference<>();
        final int[] n = new int[1];
        LocationHelper.getInstance().requestLocation(new com.google.android.gms.location.LocationListener() {
            public void onLocationChanged(Location loc) { upd.set(loc); n[0]++; }
        });
        Location l2 = new Location(LocationManager.GPS_PROVIDER);
        l2.setLatitude(1); l2.setLongitude(2); l2.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l2);
        idle();
        Location l3 = new Location(LocationManager.GPS_PROVIDER);
        l3.setLatitude(3); l3.setLongitude(4); l3.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l3);
        idle();
        assertEquals(1, n[0]);
        assertEquals(1, upd.get().getLatitude(), 1e-9);
    }

    @Test
    public void noticeAnalyticsIid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final StringBuilder order = new StringBuilder();
        LineNotice.setNoticeListener(new AbstractLineNoticeListener() {
            public void onShowBanner(NotificationData d) { }
            public void onFinishShowNotifications() { order.append("finish;"); }
            public void onReceiveAppLink(String url) { }
        });
        LineNotice.showNotices(true, new LineNoticeCallback<UnifiedNotices>() {
            public void onResult(boolean ok, NoticeCallbackResult<UnifiedNotices> r) { order.append("result " + ok + ";"); }
        });
        idle();
        assertEquals("result true;finish;", order.toString());
        com.linecorp.moments.util.LanHelper.requestLatestVersion();
        idle();
        System.out.println("latest " + com.linecorp.moments.util.PreferenceHelper.getSharedPreference(com.linecorp.moments.util.Constants.PROPERTY_LATEST_APP_VERSION, "?"));
        String t1 = InstanceID.getInstance(app).getToken("s", "GCM");
        assertEquals(t1, InstanceID.getInstance(app).getToken("s", "GCM"));
        System.out.println("token " + t1);
        ShadowLog.stream = System.out;
        AnalyticsTrackers.getInstance().trackEvent("cat", "act", "lab");
        AnalyticsTrackers.getInstance().trackScreenView(R.string.screen_splash);
        ShadowLog.stream = null;
        System.out.println("tracked events: " + Host.start().tracked("event").size());
    }
}
