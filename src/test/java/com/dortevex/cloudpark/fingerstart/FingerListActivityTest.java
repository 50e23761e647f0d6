/*
 * Drives enrolling and deleting a fingerprint on a stored, offline starter. The settings screen
 * opens the finger list, and the list opens the enrol screen, each built from the intent the
 * previous one started. The enrol screen first asks for a connection through a dialog; then three
 * touches on the simulated sensor finish enrolment as finger 1. After the list resumes, deleting
 * that finger empties both the list and the device's fin state.
 */
package com.dortevex.cloudpark.fingerstart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Manage enrolled fingerprints: a finger enrolled in three touches is listed with its number,
 * and a deleted one is removed from the starter.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerListActivityTest {
    private static final String STARTER = "AA:BB:CC:DD:EE:31";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
        // Reuses the offline starter row from FingerActivityTest.
        FingerActivityTest.storeTheStarter();
    }

    @Test
    public void enrolsAndDeletesAFinger() {
        // The settings screen gets the same jid and plate extras that the control screen takes.
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FingerCarSettiingActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", STARTER);
        it.putExtra("com.dortevex.EXTRA_CAR_ID", "粤B12345");
        FingerCarSettiingActivity settings = Robolectric.buildActivity(FingerCarSettiingActivity.class, it).setup().get();
        settings.findViewById(R.id.fingerRelativeLayout).performClick();
        ActivityController<FingerListActivity> fingers = Robolectric.buildActivity(FingerListActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        fingers.get().findViewById(R.id.rightRelativeLayout).performClick();
        AddFingerActivity add = Robolectric.buildActivity(AddFingerActivity.class,
                shadowOf(fingers.get()).getNextStartedActivity()).setup().get();
        TextView tip = add.findViewById(R.id.tipTextView);

        add.findViewById(R.id.addButton).performClick(); // offline: connect first
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pass(Duration.ofSeconds(3));
        add.findViewById(R.id.addButton).performClick();
        Harness.pass(Duration.ofMillis(500));
        assertEquals("请输入指纹", tip.getText().toString());
        // Each touch is one sample: the first changes the tip to ask for a second, and three
        // touches in all finish enrolment with number 1.
        SimulatedDevices.touchFinger(STARTER);
        Harness.pass(Duration.ofMillis(500));
        assertEquals("请第二次输入指纹", tip.getText().toString());
        SimulatedDevices.touchFinger(STARTER);
        SimulatedDevices.touchFinger(STARTER);
        Harness.pass(Duration.ofMillis(500));
        assertEquals("添加成功，指纹编号1", tip.getText().toString());

        // The list is paused and resumed as on return from the enrol screen, so it shows the new
        // finger.
        fingers.pause().resume();
        ListView list = fingers.get().findViewById(R.id.listview);
        assertEquals("1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.number)).getText().toString());
        // The delete press goes to a fresh row view from getView, and the confirming dialog's
        // positive button deletes the finger.
        list.getAdapter().getView(0, null, list).findViewById(R.id.deleteRelativeLayout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.pass(Duration.ofMillis(500));
        assertEquals(0, list.getAdapter().getCount());
        // Once no finger is enrolled, the device's fin state reads as twenty zeros.
        assertEquals("00000000000000000000", SimulatedDevices.getState(STARTER, "fin"));
    }
}
