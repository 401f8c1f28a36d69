// Stand-in for the AMap web map SDK's BitmapDescriptor: a marker icon, kept as its hue.
package com.amap.api.maps.model;

public class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    @Override
    public String toString() {
        return "hue " + hue;
    }
}
