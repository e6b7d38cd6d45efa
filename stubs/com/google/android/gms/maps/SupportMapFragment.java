// Stand-in for Google Play services maps (com.google.android.gms.maps.SupportMapFragment), on the support library's
// Fragment (the served play-services-maps 17 is built on AndroidX).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final MapHost fHost = new MapHost();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return fHost.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        fHost.destroyView();
        super.onDestroyView();
    }

    /**
     * The callback runs on the main looper with this fragment's map, once its view has been made.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        fHost.getMapAsync(callback);
    }
}
