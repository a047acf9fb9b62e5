// Stand-in for the AMap location SDK's LocationManagerProxy: takes fixes from the device's
// android.location.LocationManager ("gps", and for any other provider name such as "lbs" also
// "network") and hands each on, on the main looper, as new AMapLocation(fix) to
// AMapLocationListener.onLocationChanged(AMapLocation). Provider state changes are passed on too.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;

    private final Context context;
    private final LocationManager manager;
    private final Map<AMapLocationListener, Map<String, LocationListener>> registered =
            new HashMap<AMapLocationListener, Map<String, LocationListener>>();

    private LocationManagerProxy(Context context) {
        this.context = context;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One proxy per application context. */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new LocationManagerProxy(app);
        return instance;
    }

    public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance,
                                                    final AMapLocationListener listener) {
        if (listener == null || manager == null) return;
        List<String> sources = new ArrayList<String>();
        sources.add(LocationManager.GPS_PROVIDER);
        // Any provider other than "gps", "lbs" included, also listens to Android's "network"
        // provider; the AMap SDK answers "lbs" from its own network positioning instead.
        if (!LocationManager.GPS_PROVIDER.equals(provider)) sources.add(LocationManager.NETWORK_PROVIDER);
        Map<String, LocationListener> byProvider = registered.get(listener);
        if (byProvider == null) registered.put(listener, byProvider = new HashMap<String, LocationListener>());
        for (String source : sources) {
            LocationListener old = byProvider.remove(source);
            if (old != null) manager.removeUpdates(old);
            LocationListener forward = new LocationListener() {
                @Override public void onLocationChanged(Location location) {
                    // The fix keeps only android.location.Location data, while the SDK's
                    // AMapLocation also carries address fields such as city and district.
                    listener.onLocationChanged(new AMapLocation(location));
                }
                @Override public void onProviderEnabled(String p) { listener.onProviderEnabled(p); }
                @Override public void onProviderDisabled(String p) { listener.onProviderDisabled(p); }
                @Override public void onStatusChanged(String p, int status, Bundle extras) {
                    listener.onStatusChanged(p, status, extras);
                }
            };
            try {
                manager.requestLocationUpdates(source, minTime, minDistance, forward, Looper.getMainLooper());
                byProvider.put(source, forward);
            } catch (RuntimeException e) {   // no permission, or provider missing
                Log.w("LocationManagerProxy", "cannot listen to " + source, e);
            }
        }
    }

    public synchronized void removeUpdates(AMapLocationListener listener) {
        Map<String, LocationListener> byProvider = registered.remove(listener);
        if (byProvider == null || manager == null) return;
        for (LocationListener l : byProvider.values()) manager.removeUpdates(l);
    }

    /** Stops every registration made through this proxy. */
    public synchronized void destroy() {
        for (AMapLocationListener l : new ArrayList<AMapLocationListener>(registered.keySet())) removeUpdates(l);
        synchronized (LocationManagerProxy.class) {
            if (instance == this) instance = null;
        }
    }
}
