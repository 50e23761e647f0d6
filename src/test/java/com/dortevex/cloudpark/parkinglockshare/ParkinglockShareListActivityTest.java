/*
 * Covers sharing the driver's lock from the lock list. openMyLocksShares reaches the share screen
 * through the share area of the lock row. One test adds a share by name and phone number through
 * the dialog, switches it off and deletes it. Each step is checked against both the backend's
 * shares records and the screen's rows. The other test seeds a share directly, stops the backend
 * and requires that a failed switch-off leaves the switch shown as on.
 */
package com.dortevex.cloudpark.parkinglockshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Share my lock: from the lock list the driver shares his lock with another user by phone
 * number, switches the share off and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockShareListActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    /**
     * Builds a new view for the first share on each call, so it reflects the adapter's data after
     * the latest settle.
     */
    private static View row(ParkinglockShareListActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        return list.getAdapter().getView(0, null, list);
    }

    /**
     * Opens the share screen as a user does: list the locks, press the share area of the lock row
     * at position 1 past the pull header, then build the started intent.
     */
    private static ParkinglockShareListActivity openMyLocksShares() {
        ParkinglockListActivity locks = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        ListView rows = ((PullToRefreshListView) locks.findViewById(R.id.listview)).getRefreshableView();
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.shareRelativeLayout).performClick();
        ParkinglockShareListActivity screen = Robolectric.buildActivity(ParkinglockShareListActivity.class,
                shadowOf(locks).getNextStartedActivity()).setup().get();
        Harness.settle();
        return screen;
    }

    @Test
    public void sharesSwitchesOffAndDeletes() throws Exception {
        ParkinglockShareListActivity screen = openMyLocksShares();

        // The settle is needed before filling the fields, because the dialog wires its buttons
        // only once shown.
        screen.findViewById(R.id.rightRelativeLayout).performClick();
        Harness.settle(); // the dialog wires its buttons once shown
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.nameEdit)).setText("李四");
        ((EditText) add.findViewById(R.id.phoneEdit)).setText("13800000002");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        // The record holds the lock address without colons and, as guest, the user id that belongs
        // to the entered phone number. Status is 1 while the share is enabled.
        JSONObject share = Backend.start().records("shares").getJSONObject(0);
        assertEquals("AABBCCDDEE03", share.getString("parkinglockmac"));
        assertEquals("10002", share.getString("guest"));
        assertEquals("1", share.getString("status"));
        assertEquals("13800000002", ((TextView) row(screen).findViewById(R.id.phoneTextView)).getText().toString());
        assertEquals("李四", ((TextView) row(screen).findViewById(R.id.nameTextView)).getText().toString());

        // Pressing the switch turns the share off on the server, so its status becomes 0.
        row(screen).findViewById(R.id.shareSwitch).performClick();
        Harness.settle();
        assertEquals("0", Backend.start().records("shares").getJSONObject(0).getString("status"));

        row(screen).findViewById(R.id.deleteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
        // Both counts must be zero, so deletion removes the backend record and the local row
        // alike.
        assertEquals(0, Backend.start().records("shares").length());
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void aSwitchOffThatDoesNotReachTheServerShowsTheShareOnAgain() throws Exception {
        // Seeding the share on the backend lets the screen list it on open, without going through
        // the add dialog.
        Harness.call("addParkinglockShare", "mac", "AABBCCDDEE03", "userid", "10001", "shareUserId", "10002",
                "name", "李四", "status", "1");
        ParkinglockShareListActivity screen = openMyLocksShares();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        // With the backend stopped, the switch-off call cannot reach the server.
        Backend.stop(); // the phone has no network
        // getChildAt reads the laid-out row the user sees, unlike a fresh getView, so the checkbox
        // checked below is the displayed one.
        list.getChildAt(0).findViewById(R.id.shareSwitch).performClick();
        Harness.settle();
        // Still checked means the failed call put the switch back to on.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.shareSwitch)).isChecked());
    }
}
