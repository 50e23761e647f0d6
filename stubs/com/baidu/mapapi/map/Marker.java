// Stand-in for com.baidu.mapapi.map.Marker of the Baidu map SDK: a marker on the map, made from
// MarkerOptions; BaiduMap hands it to the app's OnMarkerClickListener when its view is clicked.
package com.baidu.mapapi.map;

import android.os.Bundle;

public final class Marker {

    private final Bundle mExtraInfo;

    Marker(MarkerOptions options) {
        mExtraInfo = options.extraInfo;
    }

    public Bundle getExtraInfo() {
        return mExtraInfo;
    }
}
