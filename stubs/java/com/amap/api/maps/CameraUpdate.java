// Stand-in for the AMap web map SDK's camera move: keeps the target and zoom the app hands it.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "Camera: " + target + " zoom " + zoom;
    }
}
