/*
 * Contract for the finger content provider: its authority, the content URI ending in /finger, and
 * the column names FingerProvider uses to build its table.
 */
package com.dortevex.cloudpark.fingerstart;

import android.net.Uri;
import android.provider.BaseColumns;

public class FingerMetaData implements BaseColumns {
	
	public static String AUTHORITY = "com.dortevex.cloudpark.finger.provider";
	public static final Uri AUTHORITY_URI = Uri.parse("content://".concat(AUTHORITY));
	public static final String TABLE_NAME = "finger";
	public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, TABLE_NAME);

	/**
	 * Finger ids are unique only together with FINGER_MAC, which is how FingerListActivity deletes
	 * them.
	 */
	public static final String FINGER_ID = "finger_id";
	public static final String FINGER_NAME="finger_name";
	public static final String FINGER_USE="finger_use";
	public static final String FINGER_CAR_ID="finger_car_id";
	public static final String FINGER_MAC="finger_mac";
}
