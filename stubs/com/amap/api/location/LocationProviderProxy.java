// Stand-in for the AMap location SDK's LocationProviderProxy: provider name constants.
package com.amap.api.location;

public class LocationProviderProxy {
    /** AMap's mixed provider: LocationManagerProxy serves it from "gps" and "network". */
    public static final String AMapNetwork = "lbs";
}
