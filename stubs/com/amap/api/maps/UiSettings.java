// Stand-in for the AMap map SDK's UiSettings: only remembers the switches the app sets.
package com.amap.api.maps;

public class UiSettings {
    private boolean zoomControls = true, compass, rotateGestures = true, scrollGestures = true;

    UiSettings() { }

    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public void setRotateGesturesEnabled(boolean b) { rotateGestures = b; }
    public void setScrollGesturesEnabled(boolean b) { scrollGestures = b; }
}
