// Stand-in for the AMap map SDK's Projection: the app only stores it.
package com.amap.api.maps;

public class Projection {
    Projection() { }
}
