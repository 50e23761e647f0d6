/*
 * Holds the content URI, built from AUTHORITY and TABLE_NAME, and the column names of the
 * parkingshare table. ParkinglockShareProvider uses the same names to create the table, and
 * BaseColumns adds the _ID column.
 */
package com.dortevex.cloudpark.parkinglockshare;

import android.net.Uri;
import android.provider.BaseColumns;

public class ParkinglockShareMetaData implements BaseColumns{

    public static String AUTHORITY = "com.dortevex.cloudpark.parkingshare.provider";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);
    public static final String TABLE_NAME = "parkingshare";
    public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

    public static final String JID = "jid";
    public static final String NICK_NAME = "nick_name";

    public static final String STATUS = "status";
    public static final String ADD_USER = "add_user";
    public static final String USE_USER = "use_user";
    public static final String ADD_TIME = "add_time";
    public static final String USE_TIME = "use_time";
    public static final String PASSWORD = "password";

}
