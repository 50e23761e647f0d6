package com.dortevex.cloudpark.util;

/**
 * MAC address forms and map coordinate conversions.
 * <p>
 * The server and the text commands carry a MAC without colons ("AABBCCDDEEFF"); Bluetooth and the
 * device table (jid) use the colon form ("AA:BB:CC:DD:EE:FF").
 * <p>
 * Coordinates: the Baidu map uses BD-09, Gaode (AMap) uses GCJ-02. Both conversions take
 * longitude first and return {longitude, latitude}.
 */
public class BluetoothUtil {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * "AABBCCDDEEFF" -> "AA:BB:CC:DD:EE:FF": a colon after every two characters. The case is kept;
     * a MAC already in colon form is returned as it is.
     */
    public static String addMacColon(String mac) {
        if (mac.indexOf(':') >= 0) {
            return mac;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return sb.toString();
    }

    /**
     * "AA:BB:CC:DD:EE:FF" -> "AABBCCDDEEFF". The case is kept.
     */
    public static String deleteMacColon(String mac) {
        return mac.replace(":", "");
    }

    /**
     * GCJ-02 (Gaode) to BD-09 (Baidu).
     *
     * @return {bd longitude, bd latitude}
     */
    public static double[] bd_encrypt(double gg_lon, double gg_lat) {
        double x = gg_lon, y = gg_lat;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006};
    }

    /**
     * BD-09 (Baidu) to GCJ-02 (Gaode), the inverse of {@link #bd_encrypt(double, double)}.
     *
     * @return {gd longitude, gd latitude}
     */
    public static double[] bdToGaoDe(double bd_lon, double bd_lat) {
        double x = bd_lon - 0.0065, y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.cos(theta), z * Math.sin(theta)};
    }
}
