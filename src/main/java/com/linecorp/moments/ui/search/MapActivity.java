/*
 * Shows one Place on a Google map. onCreate reads the Place from the "Place" intent extra and asks
 * for the map asynchronously. onMapReady then centres the camera on the place, wires the
 * listeners, adds a hidden current-position marker and adds a place marker whose icon is drawn
 * from a layout showing the place's count. The my-location button reads LocationHelper's last
 * location and animates the camera there. Throughout, the Place's y is used as latitude and x as
 * longitude.
 */
package com.linecorp.moments.ui.search;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.linecorp.moments.R;
import com.linecorp.moments.model.Place;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.util.LocationHelper;
import com.linecorp.moments.util.UIHelper;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * Zoom used when jumping to the user's own location; it is wider than DEFAULT_LEVEL, the zoom
     * used for the place itself.
     */
    private static final float START_LEVEL = 10;
    private static final float DEFAULT_LEVEL = 16.5f;

    private MapFragment fMapFragment;
    private GoogleMap fMapView;
    private Marker fMyPositionMarker;

    private View fMapContainer;
    private boolean isFirstTime = true;

    private Place fData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        
        fMapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.google_map);
        fMapFragment.getMapAsync(this);
        fMapContainer = fMapFragment.getView();
        
        // onMapReady dereferences fData, so the extra must be present. Both methods run on the
        // main thread, so the map callback cannot arrive before this assignment.
        fData = (Place) getIntent().getSerializableExtra("Place");
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        fMapView = googleMap;

        // LatLng takes latitude first, so y is latitude and x is longitude; bearing and tilt are
        // both 0.
        CameraPosition newCP = new CameraPosition(new LatLng(fData.y, fData.x), DEFAULT_LEVEL, 0, 0);
        fMapView.moveCamera(CameraUpdateFactory.newCameraPosition(newCP));
        
        addEvent();
        
        // The marker starts hidden at 0,0. updateMyLocation moves and shows it only when a valid
        // last location exists; otherwise it stays hidden.
        LatLng position = new LatLng(0, 0);
        MarkerOptions mo = new MarkerOptions();
        mo.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_ic_current));
        mo.anchor(0.5f, 0.5f);
        mo.position(position);
        mo.visible(false);
        fMyPositionMarker = fMapView.addMarker(mo);
        updateMyLocation();

        LatLng featurePosition = new LatLng(fData.y, fData.x);

        MarkerOptions featureMo = new MarkerOptions();
        // Passing true selects the map_bg_marker_02 background for the place marker.
        featureMo.icon(BitmapDescriptorFactory.fromBitmap(createFeatureMarkerImage(fData.count, true)));
        // Bottom-centre anchor puts the pin's tip on the place, unlike the centred anchor of the
        // position marker.
        featureMo.anchor(0.5f, 1.0f);
        featureMo.position(featurePosition);

        fMapView.addMarker(featureMo);
    }

    /**
     * Renders the feature_marker layout offscreen into a bitmap sized to its natural content. It
     * picks the background from selected and writes the count as text: 1000 or more shows "999+",
     * so 1500 gives "999+" and 42 gives "42".
     */
    public static Bitmap createFeatureMarkerImage(long clusterCount, boolean selected) {
        Bitmap bitmap = null;

        View view = View.inflate(UIHelper.CONTEXT, R.layout.feature_marker, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.marker_image);
        if (selected) {
            imageView.setImageResource(R.drawable.map_bg_marker_02);
        } else {
            imageView.setImageResource(R.drawable.map_bg_marker_01);
        }

        TextView textView = (TextView) view.findViewById(R.id.cluster_count);
        if (clusterCount >= 1000) {
            textView.setText("999+");
        } else if (clusterCount == 1) {
            textView.setText("1");
        } else {
            textView.setText("" + clusterCount);
        }

        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The inflated view has no parent, so it must be measured and laid out by hand before
        // drawing. UNSPECIFIED lets it take its natural size; a zero measured size would make
        // createBitmap throw.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        view.draw(c);

        return bitmap;
    }


    /**
     * Does nothing until onMapReady has created the marker. When the last location is missing or
     * fails isValidLocation, the marker keeps its previous position and visibility.
     */
    public void updateMyLocation() {
        if (fMyPositionMarker != null) {
            Location loc = LocationHelper.getInstance().getLastLocation();
            if (loc != null && LocationHelper.isValidLocation(loc)) {
                LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
                fMyPositionMarker.setPosition(position);
                fMyPositionMarker.setVisible(true);
            }
        }
    }

    /**
     * Requires a non-null last location, because location is dereferenced directly.
     */
    private void moveToMyLocation(GoogleMap mapView) {
        fMyPositionMarker.setVisible(true);

        // 위치 검색
        Location location = LocationHelper.getInstance().getLastLocation();

        double y = location.getLatitude();
        double x = location.getLongitude();

        LatLng myPosition = new LatLng(y, x);

        mapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myPosition, START_LEVEL, 0, 0)));
    }

    private void addEvent() {
        // Returning true consumes marker taps, so the map's default reaction (centring, info
        // window) does not occur.
        fMapView.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return true;
            }
        });

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // my location
        findViewById(R.id.my_location).setOnClickListener(new View.OnClickListener() {
            private Location fLastLocation;

            @Override
            public void onClick(View v) {
                // The alert is handled before the location is read; a null location makes the
                // click do nothing.
                LocationHelper.handleLocationAlert(MapActivity.this);
                Location location = LocationHelper.getInstance().getLastLocation();
                if (location == null) {
                    return;
                }

                double y = location.getLatitude();
                double x = location.getLongitude();

                LatLng myPosition = new LatLng(y, x);

                // The camera moves only when longitude is non-zero, so a location at exactly
                // longitude 0 is ignored. This click never updates the position marker.
                if (x != 0) {
                    fMapView.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(myPosition, START_LEVEL, 0, 0)));
                }
            }
        });
    }
}
