package com.dortevex.cloudpark.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.activity.SplashActivity;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * React to holder events in the background: with the holder connected and none of its screens
 * open, its SOS button sends an SOS with the phone's position, its app button brings the app up,
 * the phone put in offers the map apps, and the phone taken out stores where the car was left.
 */
@RunWith(RobolectricTestRunner.class)
public class HolderEventsTest {
    private static final String HOLDER = "AA:BB:CC:DD:EE:11";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001"); // connects the holder
        Harness.pass(Duration.ofSeconds(8));
    }

    @Test
    public void holderButtonsAndPhoneLeavingTheHolder() throws Exception {
        SimulatedDevices.setState(HOLDER, "sos", "true");
        Harness.pass(Duration.ofSeconds(4));
        JSONObject sos = Backend.start().records("sosalerts").getJSONObject(0);
        assertEquals("AABBCCDDEE11", sos.getString("mac"));
        assertEquals(22.578, sos.getDouble("latitude"), 0.001);

        SimulatedDevices.setState(HOLDER, "ymapp", "true");
        Harness.pass(Duration.ofMillis(500));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());

        SimulatedDevices.setState(HOLDER, "phone", "true");
        Harness.pass(Duration.ofMillis(500));
        AlertDialog maps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(maps.isShowing());
        assertEquals(2, maps.getListView().getAdapter().getCount()); // Baidu or Gaode

        SimulatedDevices.setState(HOLDER, "phone", "false");
        Harness.pass(Duration.ofMillis(500));
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceMetaData.CONTENT_URI,
                null, "jid=?", new String[]{HOLDER}, null);
        c.moveToFirst();
        assertEquals(22.578, c.getDouble(c.getColumnIndex("latitude")), 0.001);
        assertEquals(113.8705, c.getDouble(c.getColumnIndex("longitude")), 0.001);
        c.close();
    }
}
