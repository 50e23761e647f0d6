/*
 * Drives adding a fingerprint starter through its screens against SimulatedDevices, signed in on
 * the main screen before each test. A shared helper opens the add screen from the car list,
 * answers its scan with the given code, types the plate, presses add and lets eight seconds of app
 * time pass. The tests then check the device's owner key and, after the list resumes, its rows.
 * Both tests scan the same MAC, one with the accepted password and one with a wrong one.
 */
package com.dortevex.cloudpark.fingerstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Add a fingerprint starter: the MAC and password scanned from its code and the plate typed
 * in, the app finds the starter, passes its handshake, becomes its owner and lists the car; a
 * wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFingerCarActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
    }

    /**
     * The add screen's intent is the one the list's right button started. The scan is taken as a
     * for-result request, so the code can be delivered back to it. Eight seconds of app time let
     * the device exchange finish before the caller checks anything.
     */
    private ActivityController<AddFingerCarActivity> add(ActivityController<FingerCarListActivity> cars, String code) {
        cars.get().findViewById(R.id.rightRelativeLayout).performClick();
        ActivityController<AddFingerCarActivity> add = Robolectric.buildActivity(AddFingerCarActivity.class,
                shadowOf(cars.get()).getNextStartedActivity()).setup();
        add.get().findViewById(R.id.scanRelativeLayout).performClick();
        Intent scan = shadowOf(add.get()).getNextStartedActivityForResult().intent;
        shadowOf(add.get()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", code));
        ((EditText) add.get().findViewById(R.id.carIdEditText)).setText("粤B12345");
        add.get().findViewById(R.id.addButton).performClick();
        Harness.pass(Duration.ofSeconds(8));
        return add;
    }

    @Test
    public void addsTheStarterScannedFromItsCode() {
        ActivityController<FingerCarListActivity> cars = Robolectric.buildActivity(FingerCarListActivity.class).setup();
        // The code gives the MAC without colons; the device is later looked up with them, as
        // AA:BB:CC:DD:EE:31.
        ActivityController<AddFingerCarActivity> add = add(cars, "mac:AABBCCDDEE31,pwd:778899");

        assertTrue(add.get().isFinishing());
        add.pause().stop().destroy(); // as the system does with a finished screen
        // The simulated device now records the signed-in phone number as its owner.
        assertEquals("13800000001", SimulatedDevices.getState("AA:BB:CC:DD:EE:31", "owner"));
        // The list is paused and resumed as on return from the add screen, and it then shows the
        // new car in row 0.
        cars.pause().resume();
        ListView list = cars.get().findViewById(R.id.listview);
        assertEquals("粤B12345", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.carIdTextView)).getText().toString());
    }

    @Test
    public void refusesAWrongPassword() {
        ActivityController<FingerCarListActivity> cars = Robolectric.buildActivity(FingerCarListActivity.class).setup();
        ActivityController<AddFingerCarActivity> add = add(cars, "mac:AABBCCDDEE31,pwd:000000");

        // On refusal the password-error string is toasted, the device keeps no owner and the list
        // stays empty.
        assertEquals(add.get().getString(R.string.add_device_password_error), ShadowToast.getTextOfLatestToast());
        assertNull(SimulatedDevices.getState("AA:BB:CC:DD:EE:31", "owner"));
        add.pause().stop().destroy();
        cars.pause().resume();
        assertEquals(0, ((ListView) cars.get().findViewById(R.id.listview)).getAdapter().getCount());
    }
}
