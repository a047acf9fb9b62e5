// Stand-in for the AMap 3D search SDK's PoiItemDetail: only named by the listener interface.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
    PoiItemDetail() { }
}
