// Stand-in for com.baidu.location.LocationClient of the Baidu location SDK. Each start() delivers one
// fix, read from LocationSetting (system properties stub.location.*), to the registered listeners on
// the main thread, after the call returns; stop() cancels a fix not yet delivered.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mDeliver = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) return;
            BDLocation location;
            if (mOption.isNeedAddress) {
                location = new BDLocation(LocationSetting.latitude(), LocationSetting.longitude(), 30f,
                        LocationSetting.province(), LocationSetting.city(),
                        LocationSetting.district(), LocationSetting.street());
            } else {
                location = new BDLocation(LocationSetting.latitude(), LocationSetting.longitude(), 30f,
                        null, null, null, null);
            }
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    /** The context is the caller's screen or application; the stand-in needs nothing from it. */
    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        mStarted = true;
        mHandler.removeCallbacks(mDeliver);
        mHandler.post(mDeliver);
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mDeliver);
    }
}
