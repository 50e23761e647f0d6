// Stand-in for com.baidu.mapapi.map.BitmapDescriptor of the Baidu map SDK: a marker's look. The SDK
// renders it into a bitmap; the stand-in keeps the drawable resource, or the texts of the view it was
// made from, and BaiduMap shows them as a plain TextView per marker.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.TextView;

public class BitmapDescriptor {

    private final int mResId;
    private final String mText;

    BitmapDescriptor(int resId, String text) {
        mResId = resId;
        mText = text;
    }

    /** A new view showing this descriptor, for one marker. */
    TextView newView(Context context) {
        TextView view = new TextView(context);
        if (mResId != 0) {
            view.setBackgroundResource(mResId);
        }
        view.setText(mText);
        return view;
    }
}
