// Stand-in for the Google Maps SDK's GoogleMap: keeps what the app hands it and shows it as text; no network.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.k;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    /**
     * a gives the whole window and b only its contents. The adapter is kept; the text map has no
     * marker to tap, so it is never asked for a window.
     */
    public interface InfoWindowAdapter {
        View a(Marker marker);

        View b(Marker marker);
    }

    private final TextView view;
    private int mapType = 1;
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private final List<k> lines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap(TextView view) {
        this.view = view;
    }

    /** Adds a line. */
    public void b(k line) {
        lines.add(line);
        show();
    }

    /** Moves the camera. */
    public void c(CameraUpdate update) {
        camera = update;
        show();
    }

    /** Sets the info window adapter. */
    public void d(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Sets the map type: 1 normal, 3 terrain. */
    public void e(int type) {
        mapType = type;
        show();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::show);
        markers.add(marker);
        show();
        return marker;
    }

    /** Writes the map's whole state into its view, one item a line. */
    private void show() {
        StringBuilder text = new StringBuilder("Google map, type " + mapType);
        if (camera != null) text.append('\n').append(camera);
        for (k line : lines) text.append('\n').append(line);
        for (Marker marker : markers) text.append('\n').append(marker);
        view.setText(text);
    }
}
