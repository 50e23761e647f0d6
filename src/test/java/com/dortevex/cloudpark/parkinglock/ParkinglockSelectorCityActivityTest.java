/*
 * Checks that choosing a city for a parking lock writes the city's area code into that lock's
 * device row and closes the picker. The test seeds one city and one lock row through the content
 * resolver, so the city list has a single entry at position 0. The picker finds the device row
 * through the jid extra of its intent. No harness or backend is started, so only local tables are
 * involved.
 */
package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.city.CityMetaData;
import com.dortevex.cloudpark.device.DeviceMetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParkinglockSelectorCityActivityTest {

    private static final String JID = "A1:B2:C3:D4:E5:F6";

    @Test
    public void pickedCityIsStoredInTheDeviceRow() {
        Context app = RuntimeEnvironment.getApplication();
        ContentValues city = new ContentValues();
        city.put(CityMetaData.AREA_CODE, "4403");
        city.put(CityMetaData.AREA_NAME, "深圳市");
        city.put(CityMetaData.AREAN_NAME_PINYIN, "shenzhen");
        app.getContentResolver().insert(CityMetaData.CONTENT_URI, city);
        // The device row is inserted with only jid and type, so any city code read back afterwards
        // can only come from the pick.
        ContentValues device = new ContentValues();
        device.put(DeviceMetaData.JID, JID);
        device.put(DeviceMetaData.TYPE, DeviceMetaData.TYPE_PARKINGLOCK);
        app.getContentResolver().insert(DeviceMetaData.CONTENT_URI, device);

        // DeviceInfoActivity / DeviceInfoInActivity, current-city row
        Intent intent = new Intent(app, ParkinglockSelectorCityActivity.class);
        intent.putExtra("com.dortevex.EXTRA_JID", JID);
        ParkinglockSelectorCityActivity activity = Robolectric.buildActivity(ParkinglockSelectorCityActivity.class,
                intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.cityListView);
        // performItemClick with the first row's view acts as a tap on the only city.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        // Selects the row by jid; a false moveToFirst would mean the picker lost or replaced the
        // device row.
        Cursor c = app.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{JID}, null);
        assertTrue(c.moveToFirst());
        assertEquals("4403", c.getString(c.getColumnIndex(DeviceMetaData.CITY_CODE)));
        c.close();
        // isFinishing shows the picker closed itself once the choice was stored.
        assertTrue(activity.isFinishing());
    }
}
