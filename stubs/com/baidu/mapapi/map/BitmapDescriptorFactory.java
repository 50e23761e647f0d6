// Stand-in for com.baidu.mapapi.map.BitmapDescriptorFactory of the Baidu map SDK.
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId, "");
    }

    /** Takes what the view shows now (its texts, in layout order); later changes to the view are not seen. */
    public static BitmapDescriptor fromView(View view) {
        StringBuilder text = new StringBuilder();
        collectText(view, text);
        return new BitmapDescriptor(0, text.toString());
    }

    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t.length() > 0) {
                if (text.length() > 0) text.append(' ');
                text.append(t);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
