// Stand-in for Google Play services maps (com.google.android.gms.maps.MapFragment), on the platform's Fragment.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final MapHost fHost = new MapHost();

    public MapFragment() {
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
