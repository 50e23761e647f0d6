// Stand-in for com.baidu.mapapi.SDKInitializer of the Baidu map SDK. The SDK loads its native code and
// checks the app's API key here; the stand-in map has neither, so there is nothing to start.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
