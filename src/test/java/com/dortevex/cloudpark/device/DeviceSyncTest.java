package com.dortevex.cloudpark.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Keep Bluetooth devices connected and in sync with the server: on the main screen the app
 * takes the user's phone holders from the server into its device table, AppService connects them,
 * the handshake marks the holder online with what it reports, and the holder is told the parking
 * locks its owner linked to it on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {

    private static final String HOLDER = "AA:BB:CC:DD:EE:11";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    @Test
    public void theMainScreenConnectsTheUsersHolderAndHandsItTheLinkedLock() throws Exception {
        // linked earlier, as the holder's relation screen does
        Harness.call("phoneholderRelationParkinglock", "phoneholderMac", "AABBCCDDEE11", "parkinglockMac", "AABBCCDDEE03",
                "userid", "10001");

        Robolectric.buildActivity(NormalMainActivity.class).setup();
        for (int i = 0; i < 20 && SimulatedDevices.getState(HOLDER, "ma1") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the connection loop's delays
            Harness.settle();
        }

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DeviceMetaData.CONTENT_URI, null,
                "jid=?", new String[]{HOLDER}, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(c.getColumnIndex("online")));
        assertEquals("m3s", c.getString(c.getColumnIndex("model")));
        assertEquals("90", c.getString(c.getColumnIndex("battery")));
        c.close();
        assertEquals("13800000001", SimulatedDevices.getState(HOLDER, "owner"));
        assertEquals("AABBCCDDEE03", SimulatedDevices.getState(HOLDER, "ma1"));
    }
}
