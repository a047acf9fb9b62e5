// Stand-in for the AMap map SDK's OfflineMapCity: one city of the stand-in's offline catalogue.
package com.amap.api.maps.offlinemap;

public class OfflineMapCity {
    private final String province, city;
    private final long size;

    OfflineMapCity(String province, String city, long size) {
        this.province = province;
        this.city = city;
        this.size = size;
    }

    public String getProvince() { return province; }
    public String getCity() { return city; }
    /** Package size in bytes. */
    public long getSize() { return size; }
}
