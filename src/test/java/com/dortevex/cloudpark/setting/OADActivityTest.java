package com.dortevex.cloudpark.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * Recover a lock left in its bootloader: the OAD screen lists it by the name it advertises
 * there (DS_OAD), downloads the firmware and programs it, after which the lock runs again.
 */
@RunWith(RobolectricTestRunner.class)
public class OADActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:03";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
    }

    @Test
    public void programsTheLockInItsBootloader() {
        SimulatedDevices.setState(MAC, "oad", "true"); // an upgrade broke off
        ActivityController<OADActivity> screen = Robolectric.buildActivity(OADActivity.class).setup(); // MoreActivity's OAD row
        OADActivity oad = screen.get();
        Harness.pass(Duration.ofMillis(1500));
        ListView list = (ListView) oad.findViewById(R.id.listView1);
        int row = 0;
        while (!"DS_OAD".contentEquals(((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.device_name)).getText())) {
            row++;
        }
        assertEquals("55:BB:CC:DD:EE:03", ((TextView) list.getAdapter().getView(row, null, list)
                .findViewById(R.id.device_address)).getText().toString());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download the image
        Harness.pass(Duration.ofSeconds(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // start the upgrade
        Harness.pass(Duration.ofSeconds(15));
        assertEquals("设备升级完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(SimulatedDevices.getState(MAC, "oad")); // out of its bootloader
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download").exists()); // no other app can swap the image
        screen.pause().stop().destroy();
    }
}
