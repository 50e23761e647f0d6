// Stand-in for com.baidu.location.BDLocation of the Baidu location SDK: one location fix.
package com.baidu.location;

public class BDLocation {

    /** Kinds of fix: the stand-in always has a fix from its setting, as from GPS. */
    public static final int TypeGPSLocation = 61;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;

    private final double mLatitude;
    private final double mLongitude;
    private final float mRadius;
    private final String mProvince;
    private final String mCity;
    private final String mDistrict;
    private final String mStreet;

    BDLocation(double latitude, double longitude, float radius,
               String province, String city, String district, String street) {
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mProvince = province;
        mCity = city;
        mDistrict = district;
        mStreet = street;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Accuracy of the fix in metres. */
    public float getRadius() {
        return mRadius;
    }

    public int getLocType() {
        return TypeGPSLocation;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getStreet() {
        return mStreet;
    }
}
