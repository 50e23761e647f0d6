/*
 * Opens the first lock's info screen from the lock list, renames the lock through the name dialog
 * and walks the upgrade through its dialogs. It checks the screen, the backend's device record and
 * the final dialog message. Each step clicks the latest AlertDialog, so the clicks must stay in
 * this order. Harness.pass advances time between steps so the connection, download and programming
 * can finish.
 */
package com.dortevex.cloudpark.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/**
 * Device info of the driver's lock (model pl01): he renames it, and upgrades it to the newer
 * firmware the server offers: the lock is connected, the image downloaded, the lock restarted into
 * its bootloader and programmed over the air.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoInActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
    }

    @Test
    public void renamesAndUpgradesTheLock() throws Exception {
        ParkinglockListActivity list = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        // Position 1, after the list's header, is the driver's lock; its info area, not the whole
        // row, starts the info screen.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.infoRelativeLayout).performClick();
        DeviceInfoInActivity info = Robolectric.buildActivity(DeviceInfoInActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Harness.settle();
        // The model is shown in upper case.
        assertEquals("PL01", ((TextView) info.findViewById(R.id.modelTextView)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.newTextView).getVisibility()); // 1.1 > 1.0

        info.findViewById(R.id.nameLinearLayout).performClick();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.edit)).setText("车库锁");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals("车库锁", ((TextView) info.findViewById(R.id.nameTextView)).getText().toString());
        // The rename must reach the backend's device record at index 2, which is the lock shown
        // here.
        assertEquals("车库锁", Backend.start().records("devices").getJSONObject(2).getString("nickname"));

        info.findViewById(R.id.upgradedLinearLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // offline: connect it
        // Three seconds let the connection complete, so the second upgrade click reaches the
        // download dialog.
        Harness.pass(Duration.ofSeconds(3));
        info.findViewById(R.id.upgradedLinearLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download the image
        Harness.pass(Duration.ofSeconds(1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // start the upgrade
        // Twenty seconds cover the restart and the over-the-air programming; the final dialog's
        // message shows the result.
        Harness.pass(Duration.ofSeconds(20));
        assertEquals("设备升级完成", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download").exists()); // no other app can swap the image
    }
}
