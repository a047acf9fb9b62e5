// Stand-in for the AMap map SDK's LocationSource: the app only declares a field of the nested type.
package com.amap.api.maps;

public interface LocationSource {
    interface OnLocationChangedListener { }
}
