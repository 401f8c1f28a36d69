// Stand-in for the AMap web map SDK's BitmapDescriptorFactory: the default marker in a hue.
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
