package com.dortevex.cloudpark.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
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

import java.time.Duration;

/**
 * J31 Device info of the driver's lock (model pl01): he renames it, and upgrades it to the newer
 * firmware the server offers: the lock is connected, the image downloaded, the lock restarted into
 * its bootloader and programmed over the air.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoInActivityTest {

    @Before
    public void setUp() {
        SimulatedDevices.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Harness.start();
        Harness.signIn("13800000001");
        Robolectric.buildActivity(NormalMainActivity.class).setup(); // binds the Bluetooth services
        Harness.settle();
    }

    private static AlertDialog pass(int millis) {
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Harness.settle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void renamesAndUpgradesTheLock() throws Exception {
        ParkinglockListActivity list = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.infoRelativeLayout).performClick();
        DeviceInfoInActivity info = Robolectric.buildActivity(DeviceInfoInActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        Harness.settle();
        assertEquals("PL01", ((TextView) info.findViewById(R.id.modelTextView)).getText().toString());
        assertEquals(View.VISIBLE, info.findViewById(R.id.newTextView).getVisibility()); // 1.1 > 1.0

        info.findViewById(R.id.nameLinearLayout).performClick();
        AlertDialog name = pass(0);
        ((EditText) name.findViewById(R.id.edit)).setText("车库锁");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        assertEquals("车库锁", ((TextView) info.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("车库锁", Backend.start().records("devices").getJSONObject(2).getString("nickname"));

        info.findViewById(R.id.upgradedLinearLayout).performClick();
        pass(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // offline: connect it
        pass(3000);
        info.findViewById(R.id.upgradedLinearLayout).performClick();
        pass(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // download the image
        pass(1000).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // start the upgrade
        AlertDialog done = pass(20000);
        assertEquals("设备升级完成", shadowOf(done).getMessage().toString());
    }
}
