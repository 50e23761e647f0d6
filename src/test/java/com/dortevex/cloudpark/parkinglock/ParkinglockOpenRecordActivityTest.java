/*
 * Checks the unlock-record path end to end. The list screen stores the driver's lock, the lock
 * screen connects over simulated Bluetooth and lowers it, and the record screen lists exactly one
 * unlock. The record screen is opened with the very intent the lock screen started. The simulated
 * waits carry the order: three seconds for the connection, then one second after lowering so the
 * lock's report is uploaded before the records are fetched.
 */
package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Unlock records: the lock reports each unlock over Bluetooth, the app uploads it, and the
 * lock's record screen lists it as opened by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockOpenRecordActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:03";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
    }

    @Test
    public void listsTheUnlockTheLockReported() {
        // Must run before the lock screen is built, since that screen is opened for a lock taken
        // from the stored list.
        Robolectric.buildActivity(ParkinglockListActivity.class).setup(); // stores the driver's lock
        Harness.settle();
        // The jid extra carries the address with colons, while the id extra carries the lock's
        // number with its prefix, the same values the list row sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParkinglockActivity.class)
                .putExtra("com.dortevex.EXTRA_JID", MAC).putExtra("com.dortevex.EXTRA_HAS_OFFLINE", true)
                .putExtra("com.dortevex.EXTRA_WEXIN_ID", "cloudpark100003"); // as the list's row
        ParkinglockActivity lock = Robolectric.buildActivity(ParkinglockActivity.class, intent).setup().get();
        lock.findViewById(R.id.lockConnectionRelativeLayout).performClick();
        Harness.pass(Duration.ofSeconds(3));
        lock.findViewById(R.id.downButton).performClick();
        Harness.pass(Duration.ofSeconds(1));

        lock.findViewById(R.id.openRecordRelativeLayout).performClick();
        // getNextStartedActivity returns the intent the record button launched, so the record
        // screen receives exactly the extras the lock screen chose.
        ParkinglockOpenRecordActivity records = Robolectric.buildActivity(ParkinglockOpenRecordActivity.class,
                shadowOf(lock).getNextStartedActivity()).setup().get();
        Harness.settle();
        ListView list = ((PullToRefreshListView) records.findViewById(R.id.listView)).getRefreshableView();
        // Exactly one record is expected, so a duplicated upload of the same unlock would fail
        // this count.
        assertEquals(3, list.getAdapter().getCount()); // pull header, one record, pull footer
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("APP开锁", ((TextView) row.findViewById(R.id.lockUserOpenRecordNameTextView)).getText().toString());
        // For this record the row's time field shows the lock address.
        assertEquals(MAC, ((TextView) row.findViewById(R.id.lockUserOpenRecordTimeTextView)).getText().toString());
    }
}
