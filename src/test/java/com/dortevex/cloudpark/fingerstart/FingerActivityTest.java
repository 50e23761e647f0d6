/*
 * Drives the starter's control screen against a simulated starter that was stored as if already
 * added. Before each test the starter row is inserted and the screen is opened with its jid and
 * plate. The test connects through the Bluetooth icon, presses the brake on the device's side,
 * starts the car with the finger button and sets two modes. Each step lets app time pass before
 * the tip or the device state is checked.
 */
package com.dortevex.cloudpark.fingerstart;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.host.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Start and stop the car: the starter connected from its screen, with the brake pressed the
 * finger button starts the car, and the modes are set on the starter.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerActivityTest {
    /**
     * The starter's MAC serves as the stored row's jid, as the screen's extra and as the simulated
     * device's address.
     */
    private static final String STARTER = "AA:BB:CC:DD:EE:31";
    private FingerActivity mActivity;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
        // The row is stored before the screen is built, so it matches the jid passed in the
        // extras.
        storeTheStarter();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FingerActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", STARTER);
        it.putExtra("com.dortevex.EXTRA_CAR_ID", "粤B12345");
        mActivity = Robolectric.buildActivity(FingerActivity.class, it).setup().get();
    }

    /** The starter as adding it stored it. */
    static void storeTheStarter() {
        ContentValues values = new ContentValues();
        values.put("jid", STARTER);
        values.put("type", "finger");
        values.put("card_id", "粤B12345");
        values.put("password", "778899");
        values.put("add_user", "13800000001");
        // online false leaves the starter disconnected, so the screen opens asking for a
        // connection.
        values.put("online", false);
        // The row is inserted through the app's content provider; FingerListActivityTest reuses
        // this method.
        RuntimeEnvironment.getApplication().getContentResolver().insert(DeviceMetaData.CONTENT_URI, values);
    }

    private String tip() {
        return ((TextView) mActivity.findViewById(R.id.tipTextView)).getText().toString();
    }

    @Test
    public void startsTheCarWithTheBrakePressed() {
        assertEquals("请点击蓝牙图标连接设备", tip());
        mActivity.findViewById(R.id.connectionImageView).performClick();
        // Three seconds of app time let the connection finish; the battery voltage reported by the
        // device then shows as 12.6V.
        Harness.pass(Duration.ofSeconds(3));
        assertEquals("请踩刹车后按指纹启动车辆", tip());
        assertEquals("12.6V", ((TextView) mActivity.findViewById(R.id.batteryTextView)).getText().toString());

        // The brake key set on the device's side changes the tip within 500 ms, and only then does
        // the finger button start the car.
        SimulatedDevices.setState(STARTER, "brak", "true");
        Harness.pass(Duration.ofMillis(500));
        assertEquals("请按指纹启动车辆", tip());
        mActivity.findViewById(R.id.blackImageView).performClick();
        Harness.pass(Duration.ofMillis(500));
        assertEquals("true", SimulatedDevices.getState(STARTER, "start"));
        assertEquals("车辆已启动,刹车已踩下", tip());

        // The anti-theft row and the auto check box each send a mode, which the device records as
        // fingermode 00 and autos true.
        mActivity.findViewById(R.id.burglarprooRelativeLayout).performClick();
        mActivity.findViewById(R.id.autoCheckBox).performClick();
        Harness.pass(Duration.ofMillis(500));
        assertEquals("00", SimulatedDevices.getState(STARTER, "fingermode"));
        assertEquals("true", SimulatedDevices.getState(STARTER, "autos"));
    }
}
