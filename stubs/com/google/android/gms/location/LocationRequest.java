// Stand-in for Google Play services location (com.google.android.gms.location.LocationRequest).
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int fNumUpdates = Integer.MAX_VALUE;

    public LocationRequest() {
    }

    /**
     * The fused provider stand-in listens to both the GPS and the network provider whatever the priority.
     */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /**
     * After this many locations the request ends by itself.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        fNumUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return fNumUpdates;
    }
}
