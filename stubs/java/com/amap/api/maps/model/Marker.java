// Stand-in for the AMap web map SDK's Marker: title and snippet of a marker on the text map.
package com.amap.api.maps.model;

public class Marker {
    private final MarkerOptions options;
    private String snippet;
    /** Redraws the map the marker is on. */
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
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
