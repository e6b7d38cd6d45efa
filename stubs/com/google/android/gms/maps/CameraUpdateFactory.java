// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return cameraPosition;
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit in the map view, less padding on each side,
     * with no tilt or bearing. Like the real one, it fails if the map view has not been laid out yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't "
                            + "be 0. Most likely, layout has not yet occured for the map view.");
                }
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                double spanX = east >= west ? east - west : east + 1 - west;
                double top = Projection.y(bounds.northeast.latitude);
                double bottom = Projection.y(bounds.southwest.latitude);
                double spanY = bottom - top;

                double availableW = Math.max(1, width - 2 * padding);
                double availableH = Math.max(1, height - 2 * padding);
                double zoomX = spanX > 0 ? log2(availableW / (Projection.TILE_SIZE * spanX)) : GoogleMap.MAX_ZOOM;
                double zoomY = spanY > 0 ? log2(availableH / (Projection.TILE_SIZE * spanY)) : GoogleMap.MAX_ZOOM;
                float zoom = (float) Math.min(zoomX, zoomY);

                double centerX = west + spanX / 2;
                if (centerX > 1) {
                    centerX -= 1;
                }
                LatLng target = new LatLng(Projection.latitude((top + bottom) / 2), Projection.longitude(centerX));
                return new CameraPosition(target, zoom, 0, 0);
            }
        };
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private CameraUpdateFactory() {
    }
}
