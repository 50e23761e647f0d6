/*
 * Content provider for the finger_car table. It supplies BaseContentProvider with a helper that
 * creates the table from the FingerCarMetaData column names.
 */
package com.dortevex.cloudpark.fingerstart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class FingerCarProvider extends BaseContentProvider {

	@Override
	public boolean onCreate() {
		super.onCreate();
		return true;
	}
	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new CarSQLiteOpenHelper(getContext());
	}
	private class CarSQLiteOpenHelper extends SQLiteOpenHelper{
	       
		/**
		 * Raising this number makes onUpgrade run on existing installs, which drops the table and
		 * loses every stored row.
		 */
		private static final int DATABASE_VERSION=1;
		private static final String DATABASE_NAME="finger_car.db";
		public CarSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// car_id is UNIQUE, so a second row with the same car id breaks the constraint. The
			// _id column comes from BaseColumns.
			String deviceSql = "CREATE TABLE IF NOT EXISTS "+FingerCarMetaData.TABLE_NAME+"("
					+ FingerCarMetaData._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ FingerCarMetaData.CAR_ID+ " TEXT UNIQUE,"
					+ FingerCarMetaData.NAME+ " TEXT,"
					+ FingerCarMetaData.TYPE+ " TEXT,"
					+ FingerCarMetaData.ADD_USER+ " TEXT,"
					+ FingerCarMetaData.MAX_PRESSURE+ " TEXT,"
					+ FingerCarMetaData.MIN_PRESSURE+ " TEXT,"
					+ FingerCarMetaData.MAX_TEMPERATURE+ " INTEGER,"
					+ FingerCarMetaData.PRESSURE_COMPANY+ " INTEGER,"
					+ FingerCarMetaData.TEMPERATURE_COMPANY+ " INTEGER)";
			db.execSQL(deviceSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops and recreates the table on any version change, without migrating data.
			db.execSQL("drop table if exists "+FingerCarMetaData.TABLE_NAME+";");
			onCreate(db);
		}
		
	}
}
