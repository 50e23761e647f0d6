// Stand-in for com.baidu.mapapi.map.OverlayOptions of the Baidu map SDK: what BaiduMap.addOverlays takes
// (MarkerOptions, CircleOptions).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
