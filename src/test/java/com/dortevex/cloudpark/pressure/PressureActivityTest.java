/*
 * Tests the live tire screen for the first car in the car list. Setup signs in on the main screen,
 * builds the car list, clicks row 0 and builds PressureActivity from the intent that click fires.
 * The test advances simulated time so the holder's simulated sensor readings reach the screen. It
 * then lowers one sensor's pressure to raise the alarm, and binds a scanned sensor to an empty
 * tyre through an activity result.
 */
package com.dortevex.cloudpark.pressure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.widget.PressureAlarmDialog;
import com.dortevex.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Watch tire pressure live and bind sensors: the car's bound sensor shows what it advertises,
 * a tyre losing air raises the alarm with its cause, and a sensor scanned onto an empty tyre is
 * bound on the server and shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureActivityTest {
    private PressureActivity mActivity;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
        PressureCarListActivity cars = Robolectric.buildActivity(PressureCarListActivity.class).setup().get();
        Harness.settle();
        ListView list = cars.findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        mActivity = Robolectric.buildActivity(PressureActivity.class, shadowOf(cars).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads a TextView's text by id from the screen under test.
     */
    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsReadingsRaisesAlarmAndBindsASensor() throws Exception {
        Harness.pass(Duration.ofSeconds(2));
        // After two simulated seconds the left front tyre shows its bound sensor's reading; that
        // sensor is the ...21 device changed below.
        assertEquals("2.4", text(R.id.leftTopPressureTextView));
        assertEquals("25", text(R.id.leftTopTemperatureTextView));

        // A simulated pressure of "15" is shown as 1.5, as the next assert checks, and it makes
        // the left front warning icon visible.
        SimulatedDevices.setState("AA:BB:CC:DD:EE:21", "pressure", "15");
        Harness.pass(Duration.ofSeconds(2));
        assertEquals("1.5", text(R.id.leftTopPressureTextView));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.leftTopPressureImageView).getVisibility());
        // A tap on the warned tyre opens PressureAlarmDialog with its pressure section visible.
        // The dialog is dismissed before the next tap.
        mActivity.findViewById(R.id.leftTopTireRelativeLayout).performClick();
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm instanceof PressureAlarmDialog);
        assertEquals(View.VISIBLE, alarm.findViewById(R.id.pressureLinearLayout).getVisibility());
        alarm.dismiss();

        // The right front tyre has no sensor, so the tap starts a scan for a result with show_edit
        // set instead of showing an alarm.
        mActivity.findViewById(R.id.rightTopTireRelativeLayout).performClick();
        Intent scan = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertTrue(scan.getBooleanExtra("show_edit", false));
        // The scan result hands back the address without colons under the result extra, and the
        // server stores it in that form.
        shadowOf(mActivity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "AABBCCDDEE22"));
        // Settle lets the bind reach the server, and the two extra seconds let the new sensor's
        // reading reach the right front tyre.
        Harness.settle();
        Harness.pass(Duration.ofSeconds(2));
        assertEquals("AABBCCDDEE22", Backend.start().records("pressuresuits").getJSONObject(0).getString("rightfronttmpsmac"));
        assertEquals("2.4", text(R.id.rightTopPressureTextView));
    }
}
