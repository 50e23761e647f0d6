/*
 * Backs the car content provider with a SQLite file, car.db, that holds one table, car, whose
 * columns come from CarMetaData. The provider supplies its helper through
 * onCreateSQLiteOpenHelper. The helper creates the table on first open and rebuilds it whenever
 * the version changes.
 */
package com.dortevex.cloudpark.pressure;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.life.core.BaseContentProvider;

public class CarProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        super.onCreate();
        return true;
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new CarSQLiteOpenHelper(getContext());
    }

    private class CarSQLiteOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "car.db";
        private static final int DATABASE_VERSION = 3;

        public CarSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // car_id is UNIQUE, so a second insert of the same plate fails. For that reason
            // AddCarActivity updates plates that already exist instead of inserting them. _id
            // autoincrements to give each row its own key.
            String deviceSql = "CREATE TABLE IF NOT EXISTS " + CarMetaData.TABLE_NAME
                    + "("
                    + CarMetaData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CarMetaData.CAR_ID + " TEXT UNIQUE,"
                    + CarMetaData.NAME + " TEXT,"
                    + CarMetaData.TYPE + " TEXT,"
                    + CarMetaData.ADD_USER + " TEXT,"
                    + CarMetaData.MAX_PRESSURE + " TEXT,"
                    + CarMetaData.MIN_PRESSURE + " TEXT,"
                    + CarMetaData.MAX_TEMPERATURE + " INTEGER,"
                    + CarMetaData.PRESSURE_COMPANY + " INTEGER,"
                    + CarMetaData.TEMPERATURE_COMPANY + " INTEGER,"
                    + CarMetaData.PRESSUER_ID + " TEXT,"
                    + CarMetaData.ADD_USER_ID + " TEXT"
                    + ")";
            db.execSQL(deviceSql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change, such as 2 to 3, drops the table and all its rows before
            // recreating it empty.
            db.execSQL("drop table if exists " + CarMetaData.TABLE_NAME+";");
            onCreate(db);
        }
    }

}
