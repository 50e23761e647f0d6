// Stand-in for com.baidu.mapapi.map.TextureMapView of the Baidu map SDK (the map drawn on a TextureView):
// here the same plain view as the MapView stand-in. Layouts inflate it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

public class TextureMapView extends MapView {

    public TextureMapView(Context context) {
        super(context);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
