package com.dortevex.cloudpark.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.dortevex.cloudpark.device.DeviceMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Positions of the phone and of the phone holders. Fixes come from the Baidu location client,
 * one fix per request, in bd09ll like every other fix in the app.
 */
public class LocationUtil {

    /** Receives the position taken for an SOS (DeviceProvider). */
    public interface LocationChangerListener {
        void onLocationChange(LatLng ll);
    }

    /** Receives the result of {@link #saveLocation(Context, String)}. */
    public interface SaveLocationListener {
        void isLocationSuccess(boolean location, double longitude, double latitude);
    }

    public static LocationChangerListener mListener;
    private static SaveLocationListener mSaveLocationListener;

    private static final double EARTH_RADIUS = 6378137.0;

    public static void setSaveLcationListener(SaveLocationListener listener) {
        mSaveLocationListener = listener;
    }

    /**
     * Takes one fix and hands it to {@link #mListener}; a failed fix reports nothing.
     */
    public static void getSOSLoaction(Context context) {
        locateOnce(context, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null && isFix(location) && mListener != null) {
                    mListener.onLocationChange(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
        });
    }

    /**
     * The phone left the holder (or the holder disconnected): takes one fix and stores it as the
     * holder's position in its device row, where navigation to the car reads it.
     */
    public static void savePhoneLeaveLocation(final Context context, final String jid) {
        locateOnce(context, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null && isFix(location)) {
                    saveToDevice(context, jid, location);
                }
            }
        });
    }

    /**
     * Takes one fix, stores it as the holder's position like savePhoneLeaveLocation, and reports
     * the result to the listener set with setSaveLcationListener.
     */
    public static void saveLocation(final Context context, final String jid) {
        locateOnce(context, new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null && isFix(location)) {
                    saveToDevice(context, jid, location);
                    if (mSaveLocationListener != null) {
                        mSaveLocationListener.isLocationSuccess(true, location.getLongitude(), location.getLatitude());
                    }
                } else if (mSaveLocationListener != null) {
                    mSaveLocationListener.isLocationSuccess(false, -1, -1);
                }
            }
        });
    }

    /**
     * Last position known to the GPS provider, or null when there is none (or no permission).
     */
    public static LatLng getGPS(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                return new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** A coordinate as text with six decimals, e.g. 121.473701 -> "121.473701". */
    public static String getLocationNumber(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Great-circle distance in metres between two points given as latitude, longitude.
     */
    public static double GetDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS;
    }

    /**
     * BD-09 to GCJ-02 (Gaode). Takes latitude first; returns {longitude, latitude}.
     */
    public static double[] bdToGaoDe(double bd_lat, double bd_lon) {
        return BluetoothUtil.bdToGaoDe(bd_lon, bd_lat);
    }

    /** True when an app with exactly this package name is installed. */
    public static boolean isAvilible(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<String>();
        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                packageNames.add(packageInfos.get(i).packageName);
            }
        }
        return packageNames.contains(packageName);
    }

    private static void saveToDevice(Context context, String jid, BDLocation location) {
        ContentValues values = new ContentValues();
        values.put(DeviceMetaData.LONGITUDE, "" + location.getLongitude());
        values.put(DeviceMetaData.LATITUDE, "" + location.getLatitude());
        context.getContentResolver().update(DeviceMetaData.CONTENT_URI, values,
                DeviceMetaData.JID + "=?", new String[]{jid});
    }

    private static boolean isFix(BDLocation location) {
        int type = location.getLocType();
        return type == BDLocation.TypeGPSLocation || type == BDLocation.TypeNetWorkLocation
                || type == BDLocation.TypeOffLineLocation || type == BDLocation.TypeCacheLocation;
    }

    /**
     * One fix with the options the app uses everywhere (bd09ll, scan span 0, GPS on); the client
     * stops after the first result.
     */
    private static void locateOnce(Context context, final BDLocationListener listener) {
        final LocationClient client = new LocationClient(context);
        client.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                client.stop();
                listener.onReceiveLocation(location);
            }
        });
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        option.setScanSpan(0);
        option.setIsNeedAddress(true);
        option.setNeedDeviceDirect(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        client.setLocOption(option);
        client.start();
    }
}
