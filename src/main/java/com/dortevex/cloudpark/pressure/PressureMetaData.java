/*
 * Names the content URI, table and columns of the local tire pressure store that PressureProvider
 * creates. The shared fields, such as car_id, pressure_id, add_user and the thresholds, use the
 * same column names as the car table.
 */
package com.dortevex.cloudpark.pressure;

import android.net.Uri;
import android.provider.BaseColumns;

public class PressureMetaData implements BaseColumns {
    public static String AUTHORITY = "com.dortevex.cloudpark.pressure.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Callers address the tire_pressure path under this authority.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "tire_pressure");
    public static final String TABLE_NAME = "tire_pressure";

    public static final String JID = "jid";
    public static final String TEMPERATURE = "temperature";
    public static final String PRESSURE = "pressure";
    public static final String VERSION = "version";
    public static final String TIMESTAMP = "timestamp";
    public static final String STATUS = "status";
    public static final String BUTTERY = "buttery";
    /**
     * The column is named rgroup because GROUP is an SQL keyword and cannot be used as a bare
     * column name.
     */
    public static final String GROUP = "rgroup";
    public static final String LEFT_TOP = "left_top";
    public static final String CAR_ID = "car_id";
    public static final String LEFT_BOTTOM = "left_bottom";
    public static final String RIGHT_TOP = "right_top";
    public static final String RIGHT_BOTTOM = "right_bottom";
    public static final String TYPE = "type";

    public static final String ADD_USER = "add_user";

    public static final String MAX_PRESSURE = "max_pressure";
    public static final String MIN_PRESSURE = "min_pressure";
    public static final String MAX_TEMPERATURE = "max_temperature";
    public static final String PRESSURE_COMPANY = "pressure_company";
    public static final String TEMPERATURE_COMPANY = "temperature_company";
    public static final String PRESSURE_ID = "pressure_id";
    public static final String ADD_USER_ID = "add_user_id";

}
