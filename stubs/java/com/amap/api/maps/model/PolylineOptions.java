// Stand-in for the AMap web map SDK's PolylineOptions: keeps the points, width and colour.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();
    private float width;
    private int color;

    public PolylineOptions add(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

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
