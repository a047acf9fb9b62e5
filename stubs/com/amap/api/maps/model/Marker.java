// Stand-in for the AMap map SDK's Marker: a marker kept by the stand-in AMap. showInfoWindow()
// asks the map's InfoWindowAdapter for the window, as the real map does.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private final LatLng position;
    private String title;
    private final String snippet;
    private BitmapDescriptor icon;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public void setTitle(String title) { this.title = title; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    public void showInfoWindow() { map.openInfoWindow(this); }
    public void hideInfoWindow() { map.closeInfoWindow(this); }
    public boolean isInfoWindowShown() { return map.getInfoWindowMarker() == this; }

    public void remove() {
        map.closeInfoWindow(this);
        map.getMapScreenMarkers().remove(this);
    }

    public void destroy() { remove(); }
}
