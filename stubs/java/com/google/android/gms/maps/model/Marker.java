// Stand-in for the Google Maps SDK's Marker: title and snippet of a marker on the text map.
package com.google.android.gms.maps.model;

public class Marker {
    private final MarkerOptions options;
    private String snippet;
    /** Redraws the map the marker is on. */
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTitle() {
        return options.title;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        onChange.run();
    }

    @Override
    public String toString() {
        return "Marker " + options.title + " at " + options.position + " (" + options.icon + "): " + snippet;
    }
}
