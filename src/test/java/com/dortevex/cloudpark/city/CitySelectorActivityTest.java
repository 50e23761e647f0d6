/*
 * Puts two cities into the city table through the content provider and opens the picker. It then
 * checks that the tapped city comes back to the caller with RESULT_OK and the name and code
 * extras.
 */
package com.dortevex.cloudpark.city;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dortevex.cloudpark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CitySelectorActivityTest {

    @Test
    public void pickedCityIsReturnedToTheCaller() {
        Context app = RuntimeEnvironment.getApplication();
        // Inserted out of pinyin order, so picking position 1 also checks that the list is sorted.
        insertCity(app, "4403", "深圳市", "shenzhen", "S");
        insertCity(app, "1101", "北京市", "beijing", "B");

        // NormalMainActivity / OperatorMainActivity: startActivityForResult(new Intent(this, CitySelectorActivity.class), 880)
        CitySelectorActivity activity = Robolectric.buildActivity(CitySelectorActivity.class,
                new Intent(app, CitySelectorActivity.class)).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.cityListView);
        // Two rows show that the activity read both provider rows when it was created.
        assertEquals(2, list.getAdapter().getCount());
        // sorted by pinyin: 北京市, 深圳市
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        // The picker answers through its result, so the chosen city is read from the shadow's
        // result code and intent.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("深圳市", result.getStringExtra("city_name"));
        assertEquals("4403", result.getStringExtra("city_code"));
    }

    /**
     * Writes one row through the content resolver, so the activity finds it at
     * CityMetaData.CONTENT_URI like any other city.
     */
    private static void insertCity(Context context, String code, String name, String pinyin, String letter) {
        ContentValues values = new ContentValues();
        values.put(CityMetaData.AREA_CODE, code);
        values.put(CityMetaData.AREA_NAME, name);
        values.put(CityMetaData.AREAN_NAME_PINYIN, pinyin);
        values.put(CityMetaData.FIRST_LETTER, letter);
        context.getContentResolver().insert(CityMetaData.CONTENT_URI, values);
    }
}
