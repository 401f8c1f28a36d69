// Stand-in for the Google Maps SDK's camera move: keeps the target and zoom the app hands it; no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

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
