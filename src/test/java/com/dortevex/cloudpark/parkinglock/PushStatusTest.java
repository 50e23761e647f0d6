package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.DeviceMetaData;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A remote (NB) lock command is confirmed by the lock's status, which the backend pushes
 * to the phone the investor's main screen registered; the application turns it into a broadcast for
 * the open lock screen and writes it into the lock's row of the device table.
 */
@RunWith(RobolectricTestRunner.class)
public class PushStatusTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000002"); // investor, master of the NB lock AA:BB:CC:DD:EE:02
    }

    @Test
    public void statusPushConfirmsTheRemoteCommand() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ParkinglockListActivity.class).setup(); // stores the user's locks
        Harness.settle();
        Intent it = new Intent(app, LongRangeParkingLockActivity.class).putExtra("com.dortevex.EXTRA_JID", "AA:BB:CC:DD:EE:02");
        LongRangeParkingLockActivity screen = Robolectric.buildActivity(LongRangeParkingLockActivity.class, it).setup().get();
        Harness.settle();
        screen.findViewById(R.id.downButton).performClick();
        Harness.settle();
        assertEquals("指令已发送...", text(screen, R.id.nameTextView));
        assertEquals("0", Backend.start().records("devices").optJSONObject(1).optString("parkinglockleverstatus"));

        Harness.pass(Duration.ofSeconds(1)); // the push arrives

        assertEquals("操作成功，车位锁已降下", text(screen, R.id.sensitTextView));
        assertEquals("90%", text(screen, R.id.batteryTextView));
        Cursor c = app.getContentResolver().query(DeviceMetaData.CONTENT_URI, null, "jid=?", new String[]{"AA:BB:CC:DD:EE:02"}, null);
        c.moveToFirst();
        assertEquals("90", c.getString(c.getColumnIndex("battery")));
        assertEquals(0, c.getInt(c.getColumnIndex("lock"))); // lowered, as the list shows "降下"
        c.close();
    }

    private static String text(LongRangeParkingLockActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
