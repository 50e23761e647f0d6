/*
 * Names the content URI, table and columns of the local car store that CarProvider creates and
 * AddCarActivity reads and writes, plus the defaults written for a new car.
 */
package com.dortevex.cloudpark.pressure;

import android.net.Uri;
import android.provider.BaseColumns;

public class CarMetaData implements BaseColumns {
    public static String AUTHORITY = "com.dortevex.cloudpark.car.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Callers query, insert and update against the car path appended to this authority.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "car");
    public static final String TABLE_NAME = "car";

    public static final String CAR_ID = "car_id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String ADD_USER = "add_user";
    public static final String MAX_PRESSURE = "max_pressure";
    public static final String MIN_PRESSURE = "min_pressure";
    public static final String MAX_TEMPERATURE = "max_temperature";
    public static final String PRESSURE_COMPANY = "pressure_company";
    public static final String TEMPERATURE_COMPANY = "temperature_company";
    public static final String PRESSUER_ID = "pressure_id";
    public static final String ADD_USER_ID = "add_user_id";

    /**
     * The pressure defaults are strings to match the TEXT pressure columns. The temperature
     * default is an int for its INTEGER column.
     */
    public static final String DEFAULT_MAX_PRESSURE = "3.3";
    public static final String DEFAULT_MIN_PRESSURE = "1.8";
    public static final int DEFAULT_MAX_TEMPERATURE = 60;

}
