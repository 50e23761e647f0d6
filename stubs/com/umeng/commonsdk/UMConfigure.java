// Stand-in for com.umeng.commonsdk.UMConfigure of the Umeng common SDK (umsdk:common): keeps the
// settings the app initialises it with; nothing is reported anywhere.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    private static boolean sLogEnabled;
    private static String sAppkey;
    private static String sChannel;
    private static int sDeviceType;
    private static String sPushSecret;

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        sAppkey = appkey;
        sChannel = channel;
        sDeviceType = deviceType;
        sPushSecret = pushSecret;
        if (sLogEnabled) {
            Log.i("UMConfigure", "init appkey=" + appkey + " channel=" + channel + " deviceType=" + deviceType);
        }
    }
}
