// Stand-in for the AMap location SDK's AMapLocation: a plain android.location.Location copy of a
// device fix (provider "gps" or "network" kept).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
