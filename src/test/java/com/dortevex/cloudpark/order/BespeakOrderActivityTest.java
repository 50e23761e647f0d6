package com.dortevex.cloudpark.order;

import static com.dortevex.cloudpark.order.NormalOrderActivityTest.scroll;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglot.ParkingListActivity;
import com.dortevex.stub.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Reserve a space, then park: a space taken with one-key parking is reserved (the reservation
 * fee is charged), on arrival the lease starts and the lock is lowered, settling raises it.
 */
@RunWith(RobolectricTestRunner.class)
public class BespeakOrderActivityTest {

    private static final String LOCK = "AA:BB:CC:DD:EE:01"; // space A001 (50001)

    private ActivityController<BespeakOrderActivity> screen;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001"); // the map under it binds the BLE services
    }

    @After
    public void tearDown() {
        if (screen != null) screen.destroy(); // the screen lets go of its lock (static mMac), as when the user leaves it
    }

    private static int orderState() throws Exception {
        return Backend.start().records("orders").getJSONObject(0).getInt("orderprocess");
    }

    /** Space A001 taken with one-key parking, its screen set to reserve 15 minutes (1 yuan), then lease 5 (2 yuan). */
    private BespeakOrderActivity oneKeyFor15And5Minutes() {
        ParkingListActivity list = Robolectric.buildActivity(ParkingListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ParkingListActivity.class)
                        .putExtra("com.dortevex.EXTRA_PARKING_LOTID", "20001")).setup().get();
        Harness.settle();
        list.findViewById(R.id.onekeyButton).performClick();
        Harness.settle();
        screen = Robolectric.buildActivity(BespeakOrderActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        BespeakOrderActivity bespeak = screen.get();
        Harness.settle();
        scroll((NumberPicker) bespeak.findViewById(R.id.bespeakTimePicker), 1); // reserve 15 minutes: 1 yuan
        scroll((NumberPicker) bespeak.findViewById(R.id.leaseMinuteTimePicker), 1); // then lease 5: 2 yuan
        return bespeak;
    }

    @Test
    public void reserveOneKeyThenParkAndSettle() throws Exception {
        BespeakOrderActivity bespeak = oneKeyFor15And5Minutes();
        assertEquals("3.0元", ((TextView) bespeak.findViewById(R.id.expectedCostTextView)).getText().toString());

        bespeak.findViewById(R.id.cancelBespeakButton).performClick(); // 立即预约
        Harness.pass(Duration.ofSeconds(2));
        assertEquals(1, orderState());
        assertEquals("99", Backend.start().records("users").getJSONObject(0).getString("balance"));

        bespeak.findViewById(R.id.settlementButton).performClick(); // arrived: lease and lower the lock
        Harness.pass(Duration.ofSeconds(10));
        assertEquals(2, orderState());
        assertEquals("false", SimulatedDevices.getState(LOCK, "lock"));

        bespeak.findViewById(R.id.settlementButton).performClick(); // raise the lock and settle
        Harness.pass(Duration.ofSeconds(5));
        assertEquals(3, orderState());
        assertEquals("true", SimulatedDevices.getState(LOCK, "lock"));
        assertEquals("97", Backend.start().records("users").getJSONObject(0).getString("balance"));
    }

    /** The balance check charges the reservation by the fetched price table: 3 yuan covers 1 + 2. */
    @Test
    public void reserveWithJustEnoughBalance() throws Exception {
        Harness.call("putForwardMoney", "userid", "10001", "money", "97", "account", "zhang@example.com", "name", "张三"); // 3 yuan left
        BespeakOrderActivity bespeak = oneKeyFor15And5Minutes();
        bespeak.findViewById(R.id.cancelBespeakButton).performClick(); // 立即预约
        Harness.pass(Duration.ofSeconds(2));
        assertEquals(1, Backend.start().records("orders").length()); // reserved
    }
}
