// Stand-in for the AMap search SDK's Geocoder: hands reverse geocoding on to android.location.Geocoder.
package com.amap.api.search.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.api.search.core.AMapException;

import java.io.IOException;
import java.util.List;

public class Geocoder {
    private final android.location.Geocoder device;

    public Geocoder(Context context) {
        device = new android.location.Geocoder(context);
    }

    /** Synchronous; call it off the main thread. */
    public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws AMapException {
        try {
            return device.getFromLocation(latitude, longitude, maxResults);
        } catch (IOException e) {
            throw new AMapException(e.getMessage());
        }
    }
}
