// Stand-in for the AMap map SDK's MarkerOptions: the chainable description of a marker.
package com.amap.api.maps.model;

public class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private BitmapDescriptor icon;
    private boolean draggable;

    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions icon(BitmapDescriptor i) { icon = i; return this; }
    /**
     * The draggable flag is stored, but unlike AMap's MarkerOptions this stub has no isDraggable
     * getter.
     */
    public MarkerOptions draggable(boolean d) { draggable = d; return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public BitmapDescriptor getIcon() { return icon; }
}
