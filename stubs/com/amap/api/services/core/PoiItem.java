// Stand-in for the AMap 3D search SDK's PoiItem: one place found by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
    private final String title, snippet;
    private final double latitude, longitude;

    public PoiItem(String title, String snippet, double latitude, double longitude) {
        this.title = title;
        this.snippet = snippet;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
