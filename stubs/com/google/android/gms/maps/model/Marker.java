// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Marker).
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap: position, icon, anchor, alpha and visibility. Each change is reported to the map that
 * owns it (so the map view redraws); remove() takes it off that map. Two markers are equal only if they are the
 * same marker.
 */
public final class Marker {

    /**
     * The map stand-in's side of a marker.
     */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);
    }

    private final Owner fOwner;
    private LatLng fPosition;
    private BitmapDescriptor fIcon;
    private final float fAnchorU;
    private final float fAnchorV;
    private float fAlpha;
    private boolean fVisible;
    private boolean fRemoved;

    public Marker(Owner owner, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position is set");
        }
        fOwner = owner;
        fPosition = options.getPosition();
        fIcon = options.getIcon();
        fAnchorU = options.getAnchorU();
        fAnchorV = options.getAnchorV();
        fAlpha = options.getAlpha();
        fVisible = options.isVisible();
    }

    public LatLng getPosition() {
        return fPosition;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        fPosition = position;
        changed();
    }

    public BitmapDescriptor getIcon() {
        return fIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        fIcon = icon;
        changed();
    }

    public float getAnchorU() {
        return fAnchorU;
    }

    public float getAnchorV() {
        return fAnchorV;
    }

    public float getAlpha() {
        return fAlpha;
    }

    public void setAlpha(float alpha) {
        fAlpha = alpha;
        changed();
    }

    public boolean isVisible() {
        return fVisible;
    }

    public void setVisible(boolean visible) {
        fVisible = visible;
        changed();
    }

    /**
     * Takes the marker off its map. Later calls do nothing.
     */
    public void remove() {
        if (!fRemoved) {
            fRemoved = true;
            fOwner.onMarkerRemoved(this);
        }
    }

    private void changed() {
        if (!fRemoved) {
            fOwner.onMarkerChanged(this);
        }
    }
}
