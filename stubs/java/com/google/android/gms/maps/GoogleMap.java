// Stand-in for the Google Maps SDK's GoogleMap: keeps what the app hands it and shows it as text; no network.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_TERRAIN = 3;

    /**
     * getInfoWindow gives the whole window and getInfoContents only its contents. The adapter is
     * kept; the text map has no marker to tap, so it is never asked for a window.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final TextView view;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private InfoWindowAdapter infoWindowAdapter;
    private final List<PolylineOptions> lines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap(TextView view) {
        this.view = view;
    }

    /**
     * Returns nothing, unlike the SDK's addPolyline, which returns the Polyline it drew.
     */
    public void addPolyline(PolylineOptions line) {
        lines.add(line);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Sets the map type: 1 normal, 3 terrain. */
    public void setMapType(int type) {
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
        for (PolylineOptions line : lines) text.append('\n').append(line);
        for (Marker marker : markers) text.append('\n').append(marker);
        view.setText(text);
    }
}
