// Stand-in for the AMap web map SDK's AMap: keeps what the app hands it and loads it as a plain text page into the web view; no network.
package com.amap.api.maps;

import android.webkit.WebView;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMapReadyListener {
        void onMapReady(AMap map);
    }

    private final WebView view;
    private int mapType = MAP_TYPE_NORMAL;
    private CameraUpdate camera;
    private final List<PolylineOptions> lines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();

    AMap(WebView webView) {
        view = webView;
    }

    /** Sets the map type: 1 normal, 2 satellite. */
    public void setMapType(int type) {
        mapType = type;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public Polyline addPolyline(PolylineOptions options) {
        lines.add(options);
        show();
        // The handle is not tied to the line, so unlike the SDK's Polyline it cannot remove or
        // change it; only clear() removes lines here.
        return new Polyline();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::show);
        markers.add(marker);
        show();
        return marker;
    }

    /** Removes all lines and markers; the camera and type stay. */
    public void clear() {
        lines.clear();
        markers.clear();
        show();
    }

    /** Loads the map's whole state into the web view as a plain text page, one item a line. */
    private void show() {
        StringBuilder text = new StringBuilder("AMap, type " + mapType);
        if (camera != null) text.append('\n').append(camera);
        for (PolylineOptions line : lines) text.append('\n').append(line);
        for (Marker marker : markers) text.append('\n').append(marker);
        view.loadDataWithBaseURL(null, text.toString(), "text/plain", "utf-8", null);
    }
}
