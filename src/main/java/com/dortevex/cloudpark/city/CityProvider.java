/*
 * Content provider backed by a local SQLite table of cities, plus a static loader that fills that
 * table from the server. queryAllCity fetches every city and upserts each record through the
 * ContentResolver, keyed by areacode: it updates an existing row, otherwise it inserts one. The
 * base provider obtains its database from onCreateSQLiteOpenHelper, and this class supplies a
 * helper that creates the table. That helper also drops and recreates the table on any version
 * change. Failed loads reset the user's city-load flag to 0.
 */
package com.dortevex.cloudpark.city;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dortevex.cloudpark.api.ServiceApi;
import com.dortevex.life.core.BaseContentProvider;
import com.dortevex.life.user.User;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取城市
 */

public class CityProvider extends BaseContentProvider {

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    /**
     * 查询所有城市
     */
    public static void queryAllCity(final Context context) {
        ServiceApi.queryAllCity(new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray mJsonArray = json.optJSONArray("records");
                    // A missing or empty "records" array writes nothing and leaves the load flag
                    // unchanged.
                    if (mJsonArray != null && mJsonArray.length() > 0) {
                        for (int i = 0; i < mJsonArray.length(); i++) {
                            JSONObject city = mJsonArray.optJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put(CityMetaData.SUPERIOR_CODE, city.optString("superiorcode"));
                            values.put(CityMetaData.AREA_NAME, city.optString("areaname"));
                            values.put(CityMetaData.AREAN_NAME_PINYIN, city.optString("areanamepinyin"));
                            values.put(CityMetaData.FIRST_LETTER, city.optString("firstletter"));
                            // Each record costs one lookup query plus one write; areacode is put
                            // into values only for an insert, because an update matches rows on
                            // it.
                            if (hasExit(context, city.optString("areacode"))) {
                                context.getContentResolver().update(CityMetaData.CONTENT_URI, values,
                                        CityMetaData.AREA_CODE + "=?", new String[] {city.optString("areacode")});
                            } else {
                                values.put(CityMetaData.AREA_CODE, city.optString("areacode"));
                                context.getContentResolver().insert(CityMetaData.CONTENT_URI, values);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rows written before the failure stay in the table; only the load flag is
                    // reset to 0.
                    e.printStackTrace();
                    User.get(context).setCityLoad(0);
                }
            }

            @Override
            public void onFailure(Call call, IOException arg1) {
                User.get(context).setCityLoad(0);
            }
        });
    }

    /**
     * 是否存在城市
     */
    private static boolean hasExit(Context context, String code) {
        // Returns true when at least one row has the given area code; because the column is
        // UNIQUE, that is at most one row.
        boolean exit = false;
        Cursor cursor = context.getContentResolver().query(CityMetaData.CONTENT_URI, null, CityMetaData.AREA_CODE
                + "=?", new String[] {code}, null);
        if (cursor.moveToFirst()) {
            exit = true;
        }
        cursor.close();
        return exit;
    }

    private class CitySQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "citys.db";
        private static final int DATABASE_VERSION = 11;

        public CitySQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AREA_CODE is UNIQUE, so inserting a code that already exists fails; this is why
            // queryAllCity checks with hasExit before inserting. HAS_NEAR is created here but is
            // not filled by queryAllCity.
            final String deviceSql = "CREATE TABLE IF NOT EXISTS " + CityMetaData.TABLE_NAME + "(" + CityMetaData._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT," + CityMetaData.AREA_CODE + " TEXT UNIQUE,"
                    + CityMetaData.SUPERIOR_CODE + " TEXT," + CityMetaData.AREA_NAME + " TEXT,"
                    + CityMetaData.HAS_NEAR + " INTEGER," + CityMetaData.FIRST_LETTER + " TEXT,"
                    + CityMetaData.AREAN_NAME_PINYIN + " TEXT)";
            db.execSQL(deviceSql);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and every stored city row, then rebuilds an empty
            // table.
            db.execSQL("drop table if exists " + CityMetaData.TABLE_NAME + ";");
            onCreate(db);
        }
    }

    @Override
    protected SQLiteOpenHelper onCreateSQLiteOpenHelper() {
        return new CitySQLiteOpenHelper(getContext());
    }

}
