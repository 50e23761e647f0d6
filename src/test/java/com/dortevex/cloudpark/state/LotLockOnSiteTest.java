/*
 * Drives one operator's path to a single lock from start to finish. setUp signs in and initialises
 * both Bluetooth controllers. The test opens the lot through ManageParkingSpaceTest.openTheLot,
 * taps the connect area of the first space row, and builds the lock screen from the intent that
 * tap started. It then connects and lowers the lock. Three places must agree afterwards: the lock
 * screen's views, the simulated device's "lock" state and the backend's devices record.
 */
package com.dortevex.cloudpark.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.BluetoothControl;
import com.dortevex.cloudpark.device.LeProxy;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Work a lot's lock on site over Bluetooth: the operator (13800000002) connects to lock 100001
 * of space A001 from the lot's space list and lowers it; the lock and the server both hold it down.
 */
@RunWith(RobolectricTestRunner.class)
public class LotLockOnSiteTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000002");
        // as the operator's map does when it opens
        LeProxy.getInstance().initBluetoothControl(RuntimeEnvironment.getApplication());
        // Both controller singletons are initialised before the lot screen is built, so the later
        // connect click runs against controllers already set up, in the order the map establishes.
        BluetoothControl.getInstance().initBluetoothControl(RuntimeEnvironment.getApplication());
        Harness.settle();
    }

    @Test
    public void connectAndLowerTheLock() throws Exception {
        ParkingLotListActivity lot = ManageParkingSpaceTest.openTheLot();
        ListView spaces = ((PullToRefreshListView) lot.findViewById(R.id.listview)).getRefreshableView();
        // The first data row comes after the list's header views, so its adapter position is
        // getHeaderViewsCount() and not 0. The click goes to the row's connection area, not to the
        // row itself.
        spaces.getAdapter().getView(spaces.getHeaderViewsCount(), null, spaces) // A001
                .findViewById(R.id.connectionRelativeLayout).performClick();

        ParkingLockStateConnectionActivity lock = Robolectric.buildActivity(ParkingLockStateConnectionActivity.class,
                shadowOf(lot).getNextStartedActivity()).setup().get();
        Harness.settle();
        assertEquals("100001", ((TextView) lock.findViewById(R.id.nameTextView)).getText().toString());

        lock.findViewById(R.id.lockConnectionRelativeLayout).performClick(); // 点击连接车位锁
        // Three seconds of harness time cover the connect; only after that are the state icon and
        // the 85% battery reading expected.
        Harness.pass(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lockStateImageView).getVisibility());
        assertEquals("85%", ((TextView) lock.findViewById(R.id.batteryTextView)).getText().toString());

        lock.findViewById(R.id.downButton).performClick();
        Harness.pass(Duration.ofSeconds(1));
        // The simulated lock's "lock" state of "false" and the backend's parkinglockleverstatus of
        // "0" both record the lever as lowered. An enabled up button is the screen's side of the
        // same state.
        assertEquals("false", SimulatedDevices.getState("AA:BB:CC:DD:EE:01", "lock"));
        assertEquals("0", Backend.start().records("devices").getJSONObject(0).getString("parkinglockleverstatus"));
        assertTrue(lock.findViewById(R.id.upButton).isEnabled());
    }
}
