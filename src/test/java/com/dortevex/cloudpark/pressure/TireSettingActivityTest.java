/*
 * Tests moving and removing a tyre sensor on the tyre settings screen for one car. Setup signs in
 * and builds the car list so the car and its left front sensor are synced, then opens the screen
 * for the car by plate. The test taps the bound tyre, then an empty one, and confirms. It checks
 * the server record and both tyres' labels, then long-presses the moved sensor and confirms its
 * removal.
 */
package com.dortevex.cloudpark.pressure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rearrange or remove tyre sensors: tapping the bound tyre and then an empty one moves the
 * sensor there on the server and on screen; a long press removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class TireSettingActivityTest {
    private TireSettingActivity mActivity;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
        Robolectric.buildActivity(PressureCarListActivity.class).setup(); // syncs the car and its sensor
        Harness.settle();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), TireSettingActivity.class);
        it.putExtra("com.dortevex.EXTRA_CAR_ID", "粤B12345");
        mActivity = Robolectric.buildActivity(TireSettingActivity.class, it).setup().get();
    }

    @Test
    public void movesAndRemovesTheSensor() throws Exception {
        assertEquals("AABBCCDDEE21", ((TextView) mActivity.findViewById(R.id.leftTopMacTextView)).getText().toString());
        // The first tap picks the source tyre and the second picks the target. Nothing moves until
        // the dialog's ok is tapped.
        mActivity.findViewById(R.id.leftTopTireRelativeLayout).performClick();
        mActivity.findViewById(R.id.rightTopTireRelativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okTextView).performClick();
        Harness.settle();

        JSONObject car = Backend.start().records("pressuresuits").getJSONObject(0);
        // An emptied tyre is stored on the server as an empty string, and its address layout on
        // screen is hidden with GONE.
        assertEquals("", car.getString("leftfronttmpsmac"));
        assertEquals("AABBCCDDEE21", car.getString("rightfronttmpsmac"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.leftTopMacLinearLayout).getVisibility());
        assertEquals("AABBCCDDEE21", ((TextView) mActivity.findViewById(R.id.rightTopMacTextView)).getText().toString());

        // A long press asks for removal through an alert, and its positive button confirms.
        mActivity.findViewById(R.id.rightTopTireRelativeLayout).performLongClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals("", Backend.start().records("pressuresuits").getJSONObject(0).getString("rightfronttmpsmac"));
        assertEquals(View.GONE, mActivity.findViewById(R.id.rightTopMacLinearLayout).getVisibility());
    }
}
