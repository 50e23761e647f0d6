/*
 * Backs a content provider with a SQLite database, parkingshare.db, that holds one table built
 * from the column names in ParkinglockShareMetaData. BaseContentProvider gets its database helper
 * by calling onCreateSQLiteOpenHelper.
 */
package com.dortevex.cloudpark.parkinglockshare;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class ParkinglockShareProvider extends BaseContentProvider {

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new ParkinglockShareProvider.ParkinglockShareSQLiteOpenHelper(getContext());
    }

    @Override
    public boolean onCreate() {
        super.onCreate();
        // Returning true reports that the provider loaded; the database setup itself happens in
        // super.onCreate.
        return true;
    }

    private class ParkinglockShareSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "parkingshare.db";
        /**
         * Raising this number makes onUpgrade run on existing installs.
         */
        private static final int DATABASE_VERSION = 1;

        public ParkinglockShareSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String deviceSql = "CREATE TABLE IF NOT EXISTS " + ParkinglockShareMetaData.TABLE_NAME
                    + "(" + ParkinglockShareMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + ParkinglockShareMetaData.JID + " TEXT UNIQUE,"
                    + ParkinglockShareMetaData.NICK_NAME + " TEXT,"
                    + ParkinglockShareMetaData.STATUS + " INTEGER,"
                    + ParkinglockShareMetaData.ADD_USER + " TEXT,"
                    + ParkinglockShareMetaData.USE_USER + " TEXT,"
                    + ParkinglockShareMetaData.ADD_TIME + " TEXT,"
                    + ParkinglockShareMetaData.USE_TIME + " INTEGER,"
                    + ParkinglockShareMetaData.PASSWORD + " INTEGER"
                    + ")";
            db.execSQL(deviceSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade drops the table and creates it again, so every stored row is lost and
            // nothing is migrated.
            db.execSQL("drop table if exists " + ParkinglockShareMetaData.TABLE_NAME + ";");
            onCreate(db);
        }
    }
}
