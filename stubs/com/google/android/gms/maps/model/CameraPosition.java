// Stand-in for Google Play services maps (com.google.android.gms.maps.model.CameraPosition).
package com.google.android.gms.maps.model;

/**
 * What the camera looks at: a target, a zoom level (the world is 256 * 2^zoom pixels wide), tilt and bearing in
 * degrees.
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) {
            throw new NullPointerException("null camera target");
        }
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }
}
