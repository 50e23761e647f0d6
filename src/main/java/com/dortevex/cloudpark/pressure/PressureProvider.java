/*
 * Backs the tire pressure content provider with its own SQLite file, tire_pressure.db, which holds
 * a single tire_pressure table built from PressureMetaData's columns. Because this is a different
 * file from car.db, rows relate to cars only through a matching car_id value, with no foreign key
 * between them. The helper creates the table on first open and drops and recreates it on any
 * version change.
 */
package com.dortevex.cloudpark.pressure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class PressureProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();
        return true;
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new PressureSQLiteOpenHelper(getContext());
    }

    private class PressureSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "tire_pressure.db";
        private static final int DATABASE_VERSION = 3;

        public PressureSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // jid is UNIQUE, so each jid has at most one row. The pressure thresholds are INTEGER
            // here, unlike the TEXT columns in the car table. Under SQLite type affinity, a value
            // such as "3.3" is stored as the real 3.3 and "60" as the integer 60.
            String deviceSql = "CREATE TABLE IF NOT EXISTS " + PressureMetaData.TABLE_NAME
                    + "("
                    + PressureMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + PressureMetaData.JID + " TEXT UNIQUE,"
                    + PressureMetaData.CAR_ID + " TEXT,"
                    + PressureMetaData.TEMPERATURE + " TEXT,"
                    + PressureMetaData.PRESSURE + " TEXT,"
                    + PressureMetaData.VERSION + " TEXT,"
                    + PressureMetaData.STATUS + " INTEGER,"
                    + PressureMetaData.BUTTERY + " TEXT,"
                    + PressureMetaData.GROUP + " TEXT,"
                    + PressureMetaData.MAX_PRESSURE + " INTEGER,"
                    + PressureMetaData.MIN_PRESSURE + " INTEGER,"
                    + PressureMetaData.MAX_TEMPERATURE + " INTEGER,"
                    + PressureMetaData.PRESSURE_COMPANY + " INTEGER,"
                    + PressureMetaData.TEMPERATURE_COMPANY + " INTEGER,"
                    + PressureMetaData.ADD_USER + " TEXT,"
                    + PressureMetaData.TYPE + " TEXT,"
                    + PressureMetaData.TIMESTAMP + " TEXT,"
                    + PressureMetaData.PRESSURE_ID + " TEXT,"
                    + PressureMetaData.ADD_USER_ID + " TEXT"
                    + ")";
            db.execSQL(deviceSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading from any older version discards every stored reading.
            db.execSQL("drop table if exists " + PressureMetaData.TABLE_NAME+";");
            onCreate(db);
        }
    }

}
