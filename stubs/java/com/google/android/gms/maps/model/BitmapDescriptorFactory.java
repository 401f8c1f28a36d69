// Stand-in for the Google Maps SDK's BitmapDescriptorFactory: the default marker in a hue.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        // Works before any map exists; the SDK's factory throws until Maps is initialised.
        return new BitmapDescriptor(hue);
    }
}
