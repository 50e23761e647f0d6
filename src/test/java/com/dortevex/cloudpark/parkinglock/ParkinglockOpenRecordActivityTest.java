package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * J30 Unlock records: the lock reports each unlock over Bluetooth, the app uploads it, and the
 * lock's record screen lists it as opened by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockOpenRecordActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:03";

    @Before
    public void setUp() {
        SimulatedDevices.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Harness.start();
        Harness.signIn("13800000001");
        Robolectric.buildActivity(NormalMainActivity.class).setup(); // binds the Bluetooth services
        Harness.settle();
    }

    private static void pass(int millis) {
        for (int t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Harness.settle();
        }
    }

    @Test
    public void listsTheUnlockTheLockReported() {
        Robolectric.buildActivity(ParkinglockListActivity.class).setup(); // stores the driver's lock
        Harness.settle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParkinglockActivity.class)
                .putExtra("com.dortevex.EXTRA_JID", MAC).putExtra("com.dortevex.EXTRA_HAS_OFFLINE", true)
                .putExtra("com.dortevex.EXTRA_WEXIN_ID", "cloudpark100003"); // as the list's row
        ParkinglockActivity lock = Robolectric.buildActivity(ParkinglockActivity.class, intent).setup().get();
        lock.findViewById(R.id.lockConnectionRelativeLayout).performClick();
        pass(3000);
        lock.findViewById(R.id.downButton).performClick();
        pass(1000);

        lock.findViewById(R.id.openRecordRelativeLayout).performClick();
        ParkinglockOpenRecordActivity records = Robolectric.buildActivity(ParkinglockOpenRecordActivity.class,
                shadowOf(lock).getNextStartedActivity()).setup().get();
        Harness.settle();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.listView)).getRefreshableView();
        assertEquals(3, list.getAdapter().getCount()); // pull header, one record, pull footer
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("APP开锁", ((TextView) row.findViewById(R.id.lockUserOpenRecordNameTextView)).getText().toString());
        assertEquals(MAC, ((TextView) row.findViewById(R.id.lockUserOpenRecordTimeTextView)).getText().toString());
    }
}
