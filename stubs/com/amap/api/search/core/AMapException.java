// Stand-in for the AMap search SDK's AMapException (thrown by Route.calculateRoute and Geocoder).
package com.amap.api.search.core;

public class AMapException extends Exception {
    public AMapException(String message) { super(message); }
}
