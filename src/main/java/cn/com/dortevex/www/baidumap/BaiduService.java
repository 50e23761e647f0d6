package cn.com.dortevex.www.baidumap;

import android.app.Application;

import com.baidu.mapapi.SDKInitializer;

/**
 * Starts the Baidu map SDK for the whole app; InitializeService calls it once at start, before any
 * map view is created.
 */
public class BaiduService {

    public static void initialize(Application application) {
        SDKInitializer.initialize(application);
    }
}
