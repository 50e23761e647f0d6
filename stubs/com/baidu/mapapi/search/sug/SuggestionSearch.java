// Stand-in for com.baidu.mapapi.search.sug.SuggestionSearch of the Baidu search SDK. A request is
// answered with one suggestion echoing the keyword, placed at the stand-in's location
// (com.baidu.location.LocationSetting) in the city asked for ("全国" means that location's city),
// delivered to the listener on the main thread after the call returns.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.LocationSetting;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener mListener;

    private SuggestionSearch() {
    }

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        mListener = listener;
    }

    public boolean requestSuggestion(SuggestionSearchOption option) {
        SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
        info.key = option.keyword;
        if (option.city == null || option.city.isEmpty() || option.city.equals("全国")) {
            info.city = LocationSetting.city();
        } else {
            info.city = option.city;
        }
        info.district = info.city.equals(LocationSetting.city()) ? LocationSetting.district() : "";
        info.pt = new LatLng(LocationSetting.latitude(), LocationSetting.longitude());
        List<SuggestionResult.SuggestionInfo> list = new ArrayList<SuggestionResult.SuggestionInfo>();
        list.add(info);
        final SuggestionResult result = new SuggestionResult(list);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onGetSuggestionResult(result);
                }
            }
        });
        return true;
    }

    /** Results not yet delivered are dropped. */
    public void destroy() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }
}
