package com.dortevex.cloudpark.order;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Park now: lease a space for a time (the lock is lowered over Bluetooth), extend the lease,
 * then settle (the lock is raised and the lease is charged to the wallet).
 */
@RunWith(RobolectricTestRunner.class)
public class NormalOrderActivityTest {

    private static final String LOCK = "AA:BB:CC:DD:EE:02"; // space A002 (50002)

    private ActivityController<NormalOrderActivity> screen;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001"); // the map under it binds the BLE services
    }

    @After
    public void tearDown() {
        if (screen != null) screen.destroy(); // the screen lets go of its lock (static mMac), as when the user leaves it
    }

    /** As a swipe on the wheel ends: the picker takes the value and tells its listener. */
    static void scroll(NumberPicker picker, int index) {
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, picker, "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void leaseExtendAndSettle() throws Exception {
        // ParkingActivity opens it with the space of the lock code
        screen = Robolectric.buildActivity(NormalOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                NormalOrderActivity.class).putExtra("com.dortevex.EXTRA_PARKING_ID", "50002")).setup();
        NormalOrderActivity order = screen.get();
        Harness.settle();
        scroll((NumberPicker) order.findViewById(R.id.leaseMinuteTimePicker), 1); // 5 minutes
        assertEquals("2.0元", ((TextView) order.findViewById(R.id.expectedCostTextView)).getText().toString());

        order.findViewById(R.id.settlementButton).performClick(); // 结算并租赁
        Harness.pass(Duration.ofSeconds(10));
        JSONObject lease = Backend.start().records("orders").getJSONObject(0);
        assertEquals(11, lease.getInt("orderprocess"));
        assertEquals("false", SimulatedDevices.getState(LOCK, "lock"));

        order.findViewById(R.id.addTimeRelativeLayout).performClick();
        Dialog addTime = ShadowDialog.getLatestDialog();
        scroll((NumberPicker) addTime.findViewById(R.id.MinuteTimePicker), 6);
        addTime.findViewById(R.id.okTextView).performClick();
        Harness.settle();
        assertEquals("延时成功，共租赁35分钟", ShadowToast.getTextOfLatestToast());

        order.findViewById(R.id.settlementButton).performClick(); // 锁车结算
        Harness.pass(Duration.ofSeconds(5));
        assertEquals("true", SimulatedDevices.getState(LOCK, "lock"));
        assertEquals(12, Backend.start().records("orders").getJSONObject(0).getInt("orderprocess"));
        assertEquals("98", Backend.start().records("users").getJSONObject(0).getString("balance"));
        assertEquals("已结算", ((TextView) order.findViewById(R.id.settlementTextView)).getText().toString());
        assertEquals("2元", ((TextView) order.findViewById(R.id.expectedCostTextView)).getText().toString());
    }
}
