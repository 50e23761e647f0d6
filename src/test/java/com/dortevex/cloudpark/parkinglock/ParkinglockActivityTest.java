package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Raise/lower and configure my lock (model pl01) over Bluetooth: from the lock list the driver
 * opens his lock, connects, lowers it (the server hears the new state) and sets its sensitivity;
 * a lock on a space shows the space's address.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:03";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
    }

    @Test
    public void connectsLowersAndSetsSensitivity() throws Exception {
        ParkinglockActivity lock = openMyLock();

        lock.findViewById(R.id.lockConnectionRelativeLayout).performClick();
        Harness.pass(Duration.ofSeconds(3));
        assertEquals(View.GONE, lock.findViewById(R.id.lockConnectionRelativeLayout).getVisibility());
        assertEquals("85%", ((TextView) lock.findViewById(R.id.batteryTextView)).getText().toString());

        lock.findViewById(R.id.downButton).performClick();
        Harness.pass(Duration.ofSeconds(2));
        assertEquals("false", SimulatedDevices.getState(MAC, "lock"));
        assertEquals("0", Backend.start().records("devices").getJSONObject(2).getString("parkinglockleverstatus"));

        lock.findViewById(R.id.sensitRelativeLayout).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Harness.pass(Duration.ofSeconds(1));
        assertEquals("high", SimulatedDevices.getState(MAC, "sensit"));
        assertEquals("高灵敏度", ((TextView) lock.findViewById(R.id.sensitTextView)).getText().toString());
    }

    @Test
    public void showsTheAddressOfALockOnASpace() throws Exception {
        // the lock is put on space A003 of the seeded lot, kept for its owner (not shared)
        Harness.call("setParkingLockInfo", "userid", "10002", "parkingspaceid", "50003", "parkinglockmac", "AABBCCDDEE03",
                "sharedstatus", "2");
        ParkinglockActivity lock = openMyLock();
        assertEquals("广东省深圳市宝安区西乡街道宝源路1号", ((TextView) lock.findViewById(R.id.addressTextView)).getText().toString());
    }

    /** The driver opens his lock from the lock list. */
    private static ParkinglockActivity openMyLock() {
        ParkinglockListActivity list = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1); // row 0 is the pull header
        Intent intent = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ParkinglockActivity.class, intent).setup().get();
    }
}
