// Stand-in for Google Play services maps (com.google.android.gms.maps.GoogleMap). It draws no tiles: it keeps the
// camera and the markers, projects with Web-Mercator math at its view's size, draws the markers on that view and
// calls its listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> fMarkers = new ArrayList<Marker>();
    private CameraPosition fCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private View fView;
    private OnCameraChangeListener fOnCameraChangeListener;
    private OnMarkerClickListener fOnMarkerClickListener;
    private CancelableCallback fRunningCallback;
    private boolean fCameraChangePosted;

    private final Marker.Owner fMarkerOwner = new Marker.Owner() {
        @Override
        public void onMarkerChanged(Marker marker) {
            invalidate();
        }

        @Override
        public void onMarkerRemoved(Marker marker) {
            fMarkers.remove(marker);
            invalidate();
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(fMarkerOwner, options);
        fMarkers.add(marker);
        invalidate();
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return fCamera;
    }

    public Projection getProjection() {
        return new Projection(fCamera, width(), height());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        fOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        fOnMarkerClickListener = listener;
    }

    /**
     * Moves at once; a running animation is cancelled. The camera change listener hears of it on the main looper.
     */
    public void moveCamera(CameraUpdate update) {
        cancelRunningAnimation();
        setCamera(update.apply(fCamera, width(), height()));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * There are no frames to animate through, so the camera lands at once; on the main looper the camera change
     * listener hears of it and then the callback's onFinish runs, unless another move cancelled it first.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        cancelRunningAnimation();
        setCamera(update.apply(fCamera, width(), height()));
        if (callback != null) {
            fRunningCallback = callback;
            fHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (fRunningCallback == callback) {
                        fRunningCallback = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    void setView(View view) {
        fView = view;
    }

    List<Marker> getMarkers() {
        return fMarkers;
    }

    /**
     * Where a marker's icon is drawn on the view, or null when it has no icon.
     */
    Rect getMarkerBounds(Marker marker, Drawable icon, Projection projection) {
        if (icon == null) {
            return null;
        }
        Point point = projection.toScreenLocation(marker.getPosition());
        Rect bounds = icon.getBounds();
        int left = Math.round(point.x - marker.getAnchorU() * bounds.width());
        int top = Math.round(point.y - marker.getAnchorV() * bounds.height());
        return new Rect(left, top, left + bounds.width(), top + bounds.height());
    }

    /**
     * A tap on the view: the topmost visible marker under it goes to the marker click listener. When no listener
     * consumes it, the camera centres on the marker.
     */
    void onTap(float x, float y) {
        Context context = fView.getContext();
        Projection projection = getProjection();
        for (int i = fMarkers.size() - 1; i >= 0; i--) {
            Marker marker = fMarkers.get(i);
            if (!marker.isVisible() || marker.getIcon() == null) {
                continue;
            }
            Rect bounds = getMarkerBounds(marker, marker.getIcon().toDrawable(context), projection);
            if (bounds != null && bounds.contains((int) x, (int) y)) {
                if (fOnMarkerClickListener == null || !fOnMarkerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(marker.getPosition(),
                            fCamera.zoom, fCamera.tilt, fCamera.bearing)));
                }
                return;
            }
        }
    }

    /**
     * A drag on the view moves the camera with the finger; the listener hears of it when the drag ends.
     */
    void panBy(float dx, float dy) {
        cancelRunningAnimation();
        Point center = new Point(Math.round(width() / 2f - dx), Math.round(height() / 2f - dy));
        LatLng target = getProjection().fromScreenLocation(center);
        fCamera = new CameraPosition(target, fCamera.zoom, fCamera.tilt, fCamera.bearing);
        invalidate();
    }

    void onGestureEnd() {
        postCameraChange();
    }

    void onViewResized() {
        postCameraChange();
    }

    private void setCamera(CameraPosition camera) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom));
        fCamera = new CameraPosition(camera.target, zoom, camera.tilt, camera.bearing);
        invalidate();
        postCameraChange();
    }

    /**
     * Several moves before the main looper runs are reported once, with the camera as it is then.
     */
    private void postCameraChange() {
        if (!fCameraChangePosted) {
            fCameraChangePosted = true;
            fHandler.post(new Runnable() {
                @Override
                public void run() {
                    fCameraChangePosted = false;
                    if (fOnCameraChangeListener != null) {
                        fOnCameraChangeListener.onCameraChange(fCamera);
                    }
                }
            });
        }
    }

    private void cancelRunningAnimation() {
        final CancelableCallback callback = fRunningCallback;
        if (callback != null) {
            fRunningCallback = null;
            fHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCancel();
                }
            });
        }
    }

    private void invalidate() {
        if (fView != null) {
            fView.invalidate();
        }
    }

    private int width() {
        return fView != null ? fView.getWidth() : 0;
    }

    private int height() {
        return fView != null ? fView.getHeight() : 0;
    }
}
