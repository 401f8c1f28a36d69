// Stand-in for the Google Maps SDK's OnMapReadyCallback: called by the stand-in MapFragment once its map exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
