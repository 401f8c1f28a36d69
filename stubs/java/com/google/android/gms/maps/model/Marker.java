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

    /** Gives the snippet. */
    public String a() {
        return snippet;
    }

    /** Gives the title. */
    public String b() {
        return options.title;
    }

    /** Sets the snippet. */
    public void d(String snippet) {
        this.snippet = snippet;
        onChange.run();
    }

    @Override
    public String toString() {
        return "Marker " + options.title + " at " + options.position + " (" + options.icon + "): " + snippet;
    }
}
