// Stand-in for com.baidu.mapapi.map.BaiduMap of the Baidu map SDK: the map inside a MapView or
// TextureMapView. Each marker added is shown as a plain clickable TextView child of that view (in the
// order added); a click on it reaches the OnMarkerClickListener with that Marker. Circles are kept but
// not drawn. Status changes are applied at once and reported to the OnMapStatusChangeListener on the
// main thread, as the SDK does when its animation ends.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final ViewGroup mHost;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OverlayOptions> mOverlays = new ArrayList<OverlayOptions>();
    private final List<View> mMarkerViews = new ArrayList<View>();
    /** Where the SDK opens: Tian'anmen, Beijing, at zoom 12. */
    private MapStatus mMapStatus = new MapStatus(new LatLng(39.915, 116.404), 12f);
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapStatusChangeListener mOnMapStatusChangeListener;
    private boolean mMyLocationEnabled;
    private MyLocationConfiguration mMyLocationConfiguration;
    private MyLocationData mMyLocationData;

    BaiduMap(ViewGroup host) {
        mHost = host;
    }

    public void addOverlays(List<OverlayOptions> options) {
        for (OverlayOptions option : options) {
            mOverlays.add(option);
            if (option instanceof MarkerOptions) {
                showMarker((MarkerOptions) option);
            }
        }
    }

    private void showMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView view = options.icon != null ? options.icon.newView(mHost.getContext()) : new TextView(mHost.getContext());
        view.setClickable(true);
        // the id the app's res/values/ids.xml declares for markers, so that a run can click them
        view.setId(mHost.getResources().getIdentifier("map_marker", "id", mHost.getContext().getPackageName()));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMarkerClickListener != null) {
                    mOnMarkerClickListener.onMarkerClick(marker);
                }
            }
        });
        mMarkerViews.add(view);
        mHost.addView(view);
    }

    /** Removes every overlay and its view. */
    public void clear() {
        mOverlays.clear();
        for (View view : mMarkerViews) {
            mHost.removeView(view);
        }
        mMarkerViews.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        mOnMapStatusChangeListener = listener;
    }

    public MapStatus getMapStatus() {
        return mMapStatus;
    }

    public void animateMapStatus(MapStatusUpdate update) {
        mMapStatus = update.applyTo(mMapStatus);
        final MapStatus status = mMapStatus;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnMapStatusChangeListener != null) {
                    mOnMapStatusChangeListener.onMapStatusChangeStart(status);
                    mOnMapStatusChangeListener.onMapStatusChange(status);
                    mOnMapStatusChangeListener.onMapStatusChangeFinish(status);
                }
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
        mMyLocationConfiguration = configuration;
    }

    public void setMyLocationData(MyLocationData data) {
        mMyLocationData = data;
    }
}
