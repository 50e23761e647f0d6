// Stand-in for com.ble.api.DataUtil of the vendor BLE SDK: byte helpers.
package com.ble.api;

public class DataUtil {

    /**
     * Two upper-case hex digits per byte, no separators; "" for null.
     */
    public static String byteArrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null) {
            for (byte b : data) {
                sb.append(String.format("%02X", b & 0xff));
            }
        }
        return sb.toString();
    }
}
