// Stand-in for Google Play services location (com.google.android.gms.location.LocationServices). The fused
// provider hands on to Android's LocationManager: its GPS and network providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        private final Map<LocationListener, android.location.LocationListener> fRequests =
                new HashMap<LocationListener, android.location.LocationListener>();

        /**
         * The newest last known location of the GPS and network providers, or null when neither has one.
         */
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : providers(manager)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        }

        /**
         * Listens to the GPS and network providers on the main looper and hands each location on, until the
         * request's number of updates is reached or removeLocationUpdates is called. A listener already
         * registered is replaced.
         */
        @Override
        public void requestLocationUpdates(final GoogleApiClient client, final LocationRequest request,
                                           final LocationListener listener) {
            checkConnected(client);
            removeLocationUpdates(client, listener);
            android.location.LocationListener forwarder = new android.location.LocationListener() {
                private int fDelivered;

                @Override
                public void onLocationChanged(Location location) {
                    if (fRequests.get(listener) != this) {
                        return;
                    }
                    fDelivered++;
                    if (fDelivered >= request.getNumUpdates()) {
                        removeLocationUpdates(client, listener);
                    }
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            fRequests.put(listener, forwarder);
            LocationManager manager = locationManager(client);
            for (String provider : providers(manager)) {
                // Updates come on the main looper whatever thread calls, and with no minimum time
                // or distance, so every fix is passed on; the library delivers on the calling
                // thread's prepared looper, paced by the request's interval.
                manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forwarder = fRequests.remove(listener);
            if (forwarder != null) {
                locationManager(client).removeUpdates(forwarder);
            }
        }
    };

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(LocationManager manager) {
        List<String> all = manager.getAllProviders();
        List<String> result = new ArrayList<String>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (all.contains(provider)) {
                result.add(provider);
            }
        }
        return result;
    }

    private LocationServices() {
    }
}
