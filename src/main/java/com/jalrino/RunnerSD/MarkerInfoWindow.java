/*
 * Supplies a custom body for map marker info windows, showing each marker's title and snippet in a
 * layout inflated once.
 */
package com.jalrino.RunnerSD;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter
{
    private final View markerView;
 
    public MarkerInfoWindow(Context context)
    {
        markerView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.marker_box, null);
    }
 
    @Override
    public View getInfoWindow(Marker marker)
    {
        // Returning null keeps the default window frame, so the map calls getInfoContents for the
        // inside.
        return null;
    }
    
    @Override
    public View getInfoContents(Marker marker)
    {
        ((TextView) markerView.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) markerView.findViewById(R.id.content)).setText(marker.getSnippet());    
        // The same view instance is refilled and returned for every marker.
        return markerView;
    }
}
