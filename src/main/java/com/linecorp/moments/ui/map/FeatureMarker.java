/*
 * Wraps a map marker together with the feature it draws, and drives its fade animations. A fade
 * step sets the marker alpha to the saved base alpha plus or minus a delta. When a transition
 * point is set, the step also slides the marker along the line from that point to the feature's
 * own coordinate, keeping pace with the alpha. saveAlpha fixes the base that later fade steps are
 * measured from. The class also keeps bookkeeping that the map code reads back: cluster count,
 * show time, parent id, the unscaled bitmap and a selection icon.
 */
package com.linecorp.moments.ui.map;

import android.graphics.Bitmap;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.naver.maroon.feature.Feature;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;

public class FeatureMarker {

    private Feature fFeature;
    private Marker fMarker;

    /**
     * Base alpha captured by saveAlpha; every fade step is computed from this value, not from the
     * marker's current alpha.
     */
    private float fAlpha;
    /**
     * Scale of the icon last applied by scale(); starts at 1, matching the unscaled bitmap.
     */
    private float fLastScale = 1;

    private int fVersion;

    private static BounceInterpolator bounceInterpolator = new BounceInterpolator();
    private static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Start of the slide: at alpha 0 the marker sits here, at alpha 1 on the feature's coordinate;
     * null means the marker does not slide.
     */
    private Coordinate fTransitionPoint;
    private long fClusterCount;
    private long fShowTime;
    private Bitmap fBitmap;
    /**
     * -1 means no parent id has been set.
     */
    private long fParentFeatureId = -1;
    private BitmapDescriptor fSelectionIcon;

    /**
     * The marker must be non-null here, since its current alpha is read as the first fade base.
     */
    public FeatureMarker(Feature feature, Marker marker, int version) {
        fFeature = feature;
        fMarker = marker;
        fVersion = version;

        saveAlpha();
    }

    public Coordinate getTransitionPoint() {
        return fTransitionPoint;
    }

    public void setTransitionPoint(Coordinate transitionPoint) {
        this.fTransitionPoint = transitionPoint;
    }

    public int getVersion() {
        return fVersion;
    }

    public void setVersion(int version) {
        this.fVersion = version;
    }

    public Marker getMarker() {
        return fMarker;
    }

    public void setMarker(Marker marker) {
        this.fMarker = marker;
    }

    public Feature getFeature() {
        return fFeature;
    }

    public void setFeature(Feature feature) {
        this.fFeature = feature;
    }

    /**
     * Compares against the count last passed to setClusterCount; the field starts at 0, so a fresh
     * marker reports no update for a count of 0.
     */
    public boolean needToUpdateImage(long clusterCount) {
        return fClusterCount != clusterCount;
    }

    public void setClusterCount(long clusterItemCount) {
        this.fClusterCount = clusterItemCount;
    }

    public void saveAlpha() {
        fAlpha = fMarker.getAlpha();
    }

    public void fadeOut(float alpha, boolean updatePosition) {
        // Example: saved alpha 1 and step 0.3 give 0.7; the result is clamped to 0..1, so steps
        // past the end stop at 0.
        alpha = fAlpha - alpha;
        float alphaTuned = Math.max(0, Math.min(1, alpha));

        // Skipping equal values avoids repeated marker updates once the clamp has pinned the
        // alpha.
        if (alphaTuned != fMarker.getAlpha()) {
            fMarker.setAlpha(alphaTuned);

            if (updatePosition) {
                updateTransitionPosition();
            }
        }
    }

    public void fadeIn(float alpha, boolean updatePosition, boolean hasParent) {
        alpha = fAlpha + alpha;
        float alphaTuned = Math.max(0, Math.min(1, alpha));

        if (alphaTuned != fMarker.getAlpha()) {
            fMarker.setAlpha(alphaTuned);

            // scale만 설정진행, 현재에서는 사용하지 않음.
            float input = alphaTuned;
            float scale = bounceInterpolator.getInterpolation(input);

            // Only sliding markers that have a parent move; all others get their icon reset to
            // full scale.
            if (fTransitionPoint != null && hasParent) {
                if (updatePosition) {
                    updateTransitionPosition();
                }
            } else {
                scale(1);
            }

        }
    }

    private void scale(float scale) {
        // Nothing happens until setOriginalBitmap has supplied a bitmap, or when the requested
        // scale equals the last one.
        if (fLastScale != scale && fBitmap != null) {
            fLastScale = scale;

            Bitmap bitmap;

            if (scale == 1) {
                bitmap = fBitmap;
            } else {
                // Non-unit scales build a new filtered bitmap from the original, so repeated
                // scaling never compounds.
                bitmap = Bitmap.createScaledBitmap(fBitmap, (int) (fBitmap.getWidth() * scale), (int)
                        (fBitmap.getHeight() * scale), true);
            }
            fMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    private void updateTransitionPosition() {
        if (fTransitionPoint != null) {
            // DecelerateInterpolator maps t to 1-(1-t)^2, so at alpha 0.5 the marker is already
            // three quarters of the way from the transition point to the feature.
            float interpolatedAlpha = decelerateInterpolator.getInterpolation(fMarker.getAlpha());

            Coordinate coordinate = fFeature.getDefaultGeometry().getCoordinate();

            LineSegment segment = new LineSegment(fTransitionPoint, coordinate);
            Coordinate coordinateAlong = segment.pointAlong(interpolatedAlpha);

            // The coordinate keeps longitude in x and latitude in y here, hence the swapped order
            // for LatLng.
            LatLng point = new LatLng(coordinateAlong.y, coordinateAlong.x);

            fMarker.setPosition(point);
        }
    }

    public float getAlpha() {
        return fMarker.getAlpha();
    }

    /**
     * After remove the marker is null, so the alpha, fade and position methods must not be called
     * on this object again.
     */
    public void remove() {
        if (fMarker != null) {
            fMarker.remove();
            fMarker = null;
        }
    }

    public String getGridPath() {
        return fFeature.getString("gridPath", null);
    }

    public long getShowTime() {
        return fShowTime;
    }

    public void setShowTime(long showTime) {
        fShowTime = showTime;
    }

    public void setOriginalBitmap(Bitmap bitmap) {
        fBitmap = bitmap;
    }

    public long getParentId() {
        return fParentFeatureId;
    }

    public void setParentId(long parentId) {
        fParentFeatureId = parentId;
    }

    public BitmapDescriptor getSelectionIcon() {
        return fSelectionIcon;
    }

    public void setSelectionIcon(BitmapDescriptor selectionIcon) {
        fSelectionIcon = selectionIcon;
    }

    /**
     * Creates a fresh descriptor from the bitmap given to setOriginalBitmap on every call.
     */
    public BitmapDescriptor getDefaultIcon() {
        return BitmapDescriptorFactory.fromBitmap(fBitmap);
    }
}
