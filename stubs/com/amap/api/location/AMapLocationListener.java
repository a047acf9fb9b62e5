// Stand-in for the AMap location SDK's AMapLocationListener: a LocationListener that also takes
// AMapLocation fixes (the ones LocationManagerProxy delivers).
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
