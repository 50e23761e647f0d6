/*
 * Covers the pl02 lock screen for the investor, opened with the same extras the list row would
 * send. After the locks are stored, the screen shows the space the lock is bound to. Clicking
 * connect and waiting three simulated seconds hides the connection row, and lowering then sets the
 * simulated lock's state. The right button starts the remote-control screen, where a confirmed
 * forced raise is checked on the backend's device record rather than on the simulated lock.
 */
package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Model pl02: the investor opens his NB-IoT lock, sees the space it is bound to,
 * connects and lowers it over Bluetooth; the right button opens the remote control, whose forced
 * raise goes to the lock through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockPL02ActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:02";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000002");
    }

    /**
     * Returns the text as a String so the assertions compare plain strings rather than
     * CharSequence instances.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void lowersOverBluetoothAndForcesRemotely() throws Exception {
        Robolectric.buildActivity(ParkinglockListActivity.class).setup(); // stores the investor's locks
        Harness.settle();
        // the intent of the list's row (its space is shared, so the row itself refuses to open)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParkinglockPL02Activity.class)
                .putExtra("com.dortevex.EXTRA_JID", MAC).putExtra("com.dortevex.EXTRA_HAS_OFFLINE", true)
                .putExtra("com.dortevex.EXTRA_WEXIN_ID", "cloudpark100002");
        ParkinglockPL02Activity lock = Robolectric.buildActivity(ParkinglockPL02Activity.class, intent).setup().get();
        Harness.settle();
        // Read after settle so the server's answer is shown; lot, building, floor and zone are
        // joined with tab characters.
        assertEquals("西乡智慧停车场\tA栋\tB1\tA区", text(lock, R.id.bindTextView));
        lock.findViewById(R.id.lockConnectionRelativeLayout).performClick();
        Harness.pass(Duration.ofSeconds(3));
        // The hidden connection row shows the simulated link is up, and the lower button below
        // depends on that.
        assertEquals(View.GONE, lock.findViewById(R.id.lockConnectionRelativeLayout).getVisibility());
        lock.findViewById(R.id.downButton).performClick();
        Harness.pass(Duration.ofMillis(500));
        // The simulated device reports state as strings, and "false" for the lock key follows the
        // lowering.
        assertEquals("false", SimulatedDevices.getState(MAC, "lock"));

        lock.findViewById(R.id.rightRelativeLayout).performClick();
        // The remote screen is built from the intent the right button started, so it gets the
        // extras the lock screen passes on.
        LongRangeParkingLockActivity remote = Robolectric.buildActivity(LongRangeParkingLockActivity.class,
                shadowOf(lock).getNextStartedActivity()).setup().get();
        Harness.settle();
        // The remote screen shows 85% battery after settle.
        assertEquals("85%", text(remote, R.id.batteryTextView));
        remote.findViewById(R.id.forceRelativeLayout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals("指令已发送...", text(remote, R.id.nameTextView));
        // The forced raise reaches the backend's second device record as lever status 1; it is not
        // sent over Bluetooth.
        assertEquals("1", Backend.start().records("devices").getJSONObject(1).getString("parkinglockleverstatus"));
    }
}
