// Stand-in for the Google Maps SDK's PolylineOptions: keeps the points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    /**
     * Width and colour start at 0 here; the SDK's defaults are 10 px and opaque black.
     */
    private float width;
    private int color;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    /** Sets the width in pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    /** Sets the colour as ARGB. */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    @Override
    public String toString() {
        return String.format("Line: %d points, width %s, colour #%08X", points.size(), width, color)
                + (points.isEmpty() ? "" : ", from " + points.get(0) + " to " + points.get(points.size() - 1));
    }
}
