// Stand-in for Google Play services maps (com.google.android.gms.maps.Projection).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Web-Mercator projection of one camera position onto a view of a given size: the world is 256 * 2^zoom pixels
 * square and the camera target sits at the centre of the view. Tilt and bearing are not applied. Like the real
 * one, it is a snapshot: later camera moves do not change it.
 */
public final class Projection {

    static final double TILE_SIZE = 256;

    private final double fWorldSize;
    private final double fCenterX;
    private final double fCenterY;
    private final int fWidth;
    private final int fHeight;

    Projection(CameraPosition camera, int width, int height) {
        fWorldSize = worldSize(camera.zoom);
        fCenterX = x(camera.target.longitude) * fWorldSize;
        fCenterY = y(camera.target.latitude) * fWorldSize;
        fWidth = width;
        fHeight = height;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * fWorldSize - fCenterX;
        // The nearest copy of the point across the 180th meridian.
        if (dx > fWorldSize / 2) {
            dx -= fWorldSize;
        } else if (dx < -fWorldSize / 2) {
            dx += fWorldSize;
        }
        double dy = y(location.latitude) * fWorldSize - fCenterY;
        return new Point((int) Math.round(fWidth / 2.0 + dx), (int) Math.round(fHeight / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = fCenterX + (point.x - fWidth / 2.0);
        double wy = fCenterY + (point.y - fHeight / 2.0);
        return new LatLng(latitude(wy / fWorldSize), longitude(wx / fWorldSize));
    }

    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2, zoom);
    }

    /**
     * Longitude to a fraction of the world's width, 0 at -180 and 1 at 180.
     */
    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude to a fraction of the world's height, 0 at the top (about 85.05 N) and 1 at the bottom.
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-89.9999, Math.min(89.9999, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(Math.PI * (1 - 2 * y))) - Math.PI / 2);
    }
}
