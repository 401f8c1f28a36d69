// Stand-in for the Google Maps SDK's MapFragment: its view is a text of what the app drew on the map; no network.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        map = new GoogleMap(view);
        return view;
    }

    /** Like the real map, the callback comes later on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        // Gives null if the view is not yet made, where the SDK waits for the map.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
