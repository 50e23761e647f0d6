/*
 * Content provider for the finger table. It supplies BaseContentProvider with a helper that
 * creates the table from the FingerMetaData column names.
 */
package com.dortevex.cloudpark.fingerstart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class FingerProvider extends BaseContentProvider {

	@Override
	public boolean onCreate() {
		super.onCreate();
		return true;
	}
	@Override
	protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
		return new FingerSQLiteOpenHelper(getContext());
	}
	private class FingerSQLiteOpenHelper extends SQLiteOpenHelper{
	       
		/**
		 * At version 3, any install with an older version gets onUpgrade, which drops the table
		 * and loses every stored fingerprint row.
		 */
		private static final int DATABASE_VERSION=3;
		private static final String DATABASE_NAME="finger.db";
		public FingerSQLiteOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// No UNIQUE constraint besides _id, so the same finger id and mac pair can be stored
			// more than once.
			String deviceSql = "CREATE TABLE IF NOT EXISTS "+FingerMetaData.TABLE_NAME+"("
					+ FingerMetaData._ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ FingerMetaData.FINGER_ID+ " TEXT,"
					+ FingerMetaData.FINGER_NAME+ " TEXT,"
					+ FingerMetaData.FINGER_USE+ " TEXT,"
					+ FingerMetaData.FINGER_CAR_ID+ " TEXT,"
					+ FingerMetaData.FINGER_MAC+ " TEXT)";
			db.execSQL(deviceSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists "+FingerMetaData.TABLE_NAME+";");
			onCreate(db);
		}
		
	}
}
