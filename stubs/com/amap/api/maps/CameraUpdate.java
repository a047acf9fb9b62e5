// Stand-in for the AMap map SDK's CameraUpdate: a change of the camera, made by CameraUpdateFactory.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this update is applied to {@code current}. */
    CameraPosition apply(CameraPosition current) {
        if (position != null) return position;
        return new CameraPosition(target, zoom, current.tilt, current.bearing);
    }
}
