// Stand-in for the AMap web map SDK's Polyline: the handle of a line on the map; the app only keeps it.
package com.amap.api.maps.model;

public class Polyline {
}
