// Stand-in for the Baidu location service (com.baidu.location, BaiduLBS_Android): where "the phone" is.
// Not a class of the SDK: the one place the stand-in reads its position from, the system properties
// stub.location.lat / lng / province / city / district / street, with a point in Shenzhen by default.
package com.baidu.location;

public final class LocationSetting {

    private LocationSetting() {
    }

    /** bd09ll latitude. */
    public static double latitude() {
        return Double.parseDouble(System.getProperty("stub.location.lat", "22.5780"));
    }

    /** bd09ll longitude. */
    public static double longitude() {
        return Double.parseDouble(System.getProperty("stub.location.lng", "113.8705"));
    }

    public static String province() {
        return System.getProperty("stub.location.province", "广东省");
    }

    public static String city() {
        return System.getProperty("stub.location.city", "深圳市");
    }

    public static String district() {
        return System.getProperty("stub.location.district", "宝安区");
    }

    public static String street() {
        return System.getProperty("stub.location.street", "西乡街道");
    }
}
