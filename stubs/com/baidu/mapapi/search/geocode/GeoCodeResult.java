// Stand-in for com.baidu.mapapi.search.geocode.GeoCodeResult of the Baidu search SDK: the point of an
// address. (The app asks only for reverse geocodes, so the stand-in never makes one.)
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class GeoCodeResult {

    private final LatLng mLocation;

    GeoCodeResult(LatLng location) {
        mLocation = location;
    }

    public LatLng getLocation() {
        return mLocation;
    }
}
