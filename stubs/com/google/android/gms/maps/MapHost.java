// Part of the Google Play services maps stand-in: what MapFragment and SupportMapFragment share. Each fragment has
// one GoogleMap; getMapAsync callbacks run on the main looper once the fragment's map view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class MapHost {

    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap fMap = new GoogleMap();
    private final List<OnMapReadyCallback> fPending = new ArrayList<OnMapReadyCallback>();
    private View fView;

    View createView(Context context) {
        fView = new MapSurfaceView(context, fMap);
        fMap.setView(fView);
        deliverPending();
        return fView;
    }

    void destroyView() {
        fView = null;
        fMap.setView(null);
    }

    void getMapAsync(OnMapReadyCallback callback) {
        fPending.add(callback);
        if (fView != null) {
            deliverPending();
        }
    }

    private void deliverPending() {
        if (fPending.isEmpty()) {
            return;
        }
        fHandler.post(new Runnable() {
            @Override
            public void run() {
                while (!fPending.isEmpty() && fView != null) {
                    fPending.remove(0).onMapReady(fMap);
                }
            }
        });
    }
}
