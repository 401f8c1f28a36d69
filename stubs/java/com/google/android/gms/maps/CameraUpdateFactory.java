// Stand-in for the Google Maps SDK's CameraUpdateFactory: builds a camera move holding the target and zoom; no network.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        // Works before any map exists; the SDK's factory throws until Maps is initialised.
        return new CameraUpdate(target, zoom);
    }
}
