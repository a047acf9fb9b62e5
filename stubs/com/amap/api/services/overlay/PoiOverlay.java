// Stand-in for the AMap 3D search SDK's PoiOverlay: puts one marker per place on the stand-in
// AMap and moves the camera over them.
package com.amap.api.services.overlay;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay {
    private final AMap map;
    private final List<PoiItem> pois;
    private final List<Marker> markers = new ArrayList<Marker>();

    public PoiOverlay(AMap map, List<PoiItem> pois) {
        this.map = map;
        this.pois = pois;
    }

    public void addToMap() {
        for (PoiItem p : pois) {
            markers.add(map.addMarker(new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))
                    .title(p.getTitle()).snippet(p.getSnippet())));
        }
    }

    public void removeFromMap() {
        for (Marker m : markers) m.remove();
        markers.clear();
    }

    /** Centres the camera on the places, zoomed so that their spread fits. */
    public void zoomToSpan() {
        if (pois.isEmpty()) return;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (PoiItem p : pois) {
            minLat = Math.min(minLat, p.getLatitude());
            maxLat = Math.max(maxLat, p.getLatitude());
            minLon = Math.min(minLon, p.getLongitude());
            maxLon = Math.max(maxLon, p.getLongitude());
        }
        double span = Math.max(maxLat - minLat, maxLon - minLon);
        float zoom = span <= 0 ? 15f : (float) Math.max(3, Math.min(18, Math.log(360 / span) / Math.log(2)));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng((minLat + maxLat) / 2, (minLon + maxLon) / 2), zoom));
    }
}
