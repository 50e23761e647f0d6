/*
 * Sets the city of one device. It reuses the city selector and takes the device jid from the
 * intent extra "com.dortevex.EXTRA_JID". When a city is picked, its code is written to that
 * device's row in the device provider, and the screen closes.
 */
package com.dortevex.cloudpark.parkinglock;

import android.content.ContentValues;
import android.os.Bundle;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.city.CitySelectorActivity;
import com.dortevex.cloudpark.device.DeviceMetaData;

/**
 * 设置设备所在城市：选中的城市编码保存到该设备的记录中
 */
public class ParkinglockSelectorCityActivity extends CitySelectorActivity {

    private String mJid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.parkinglock_selector_city_title);
        mJid = getIntent().getStringExtra("com.dortevex.EXTRA_JID");
    }

    @Override
    protected void onCitySelected(String name, String code) {
        ContentValues values = new ContentValues();
        values.put(DeviceMetaData.CITY_CODE, code);
        // Only the CITY_CODE column of rows whose JID matches this screen's jid changes; the city
        // name is not stored.
        getContentResolver().update(DeviceMetaData.CONTENT_URI, values, DeviceMetaData.JID + "=?",
                new String[]{mJid});
        onBackPressed();
    }
}
