// Stand-in for the AMap map SDK's PolylineOptions: the chainable description of a line.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private float width = 10f;
    private int color = 0xff000000;

    public PolylineOptions add(LatLng point) { points.add(point); return this; }

    public PolylineOptions addAll(Iterable<LatLng> more) {
        for (LatLng p : more) points.add(p);
        return this;
    }

    /**
     * Width and colour are stored, but unlike AMap's PolylineOptions this stub has no getWidth or
     * getColor.
     */
    public PolylineOptions width(float w) { width = w; return this; }
    public PolylineOptions color(int c) { color = c; return this; }

    public List<LatLng> getPoints() { return points; }
}
