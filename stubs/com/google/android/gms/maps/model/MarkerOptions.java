// Stand-in for Google Play services maps (com.google.android.gms.maps.model.MarkerOptions).
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker makes a marker from. By default the icon's bottom centre sits on the position, the
 * marker is opaque and visible.
 */
public final class MarkerOptions {

    /**
     * Unlike Play services' MarkerOptions, this one keeps no title, snippet, rotation, z-index,
     * flat or draggable setting, and is not Parcelable.
     */
    private LatLng fPosition;
    private BitmapDescriptor fIcon;
    private float fAnchorU = 0.5f;
    private float fAnchorV = 1f;
    private float fAlpha = 1f;
    private boolean fVisible = true;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        fPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        fIcon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        fAnchorU = u;
        fAnchorV = v;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        fAlpha = alpha;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        fVisible = visible;
        return this;
    }

    public LatLng getPosition() {
        return fPosition;
    }

    public BitmapDescriptor getIcon() {
        return fIcon;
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

    public boolean isVisible() {
        return fVisible;
    }
}
