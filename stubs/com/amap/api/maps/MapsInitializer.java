// Stand-in for the AMap map SDK's MapsInitializer: holds the offline map folder the app sets.
package com.amap.api.maps;

public class MapsInitializer {
    public static String sdcardDir = null;
}
