/*
 * Drives the parking-lock list screen through one signed-in driver in three phases. First a launch
 * that is built and destroyed at once syncs the driver's locks. Then a relaunch with the offline
 * extra set to false still lists the lock by name, but refuses deletion with a toast. Last, a
 * plain relaunch shows the lock as exclusive, applies to become its investor and deletes it. The
 * helpers row and confirm serve every phase: row pins the list to exactly one lock, and confirm
 * accepts the newest dialog.
 */
package com.dortevex.cloudpark.parkinglock;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * My parking locks: the list mirrors the server's locks of the driver; offline (from the login
 * screen) it shows them but refuses what needs the server; online the driver applies to be the
 * lock's investor and deletes the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockListActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    /**
     * Position 1 is used because position 0 is the pull header. The count check fails before any
     * view is built if the list holds other than one lock.
     */
    private static View row(ParkinglockListActivity list) {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        assertEquals(3, rows.getAdapter().getCount()); // pull header, the lock, pull footer
        return rows.getAdapter().getView(1, null, rows);
    }

    /**
     * Presses the positive button of whatever dialog the last click opened, then settles so the
     * server call behind it has answered before the caller asserts.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
    }

    @Test
    public void listsOfflineThenAppliesAndDeletesOnline() throws Exception {
        // Building and destroying the screen at once is enough to store the driver's locks, which
        // the offline launch below then lists.
        Robolectric.buildActivity(ParkinglockListActivity.class).setup().destroy(); // first sync
        Harness.settle();
        Intent offline = new Intent(RuntimeEnvironment.getApplication(), ParkinglockListActivity.class)
                .putExtra("com.dortevex.EXTRA_HAS_OFFLINE", false); // LoginActivity "offline"
        ParkinglockListActivity list = Robolectric.buildActivity(ParkinglockListActivity.class, offline).setup().get();
        Harness.settle();
        View lock = row(list);
        assertEquals("我的车位锁", ((TextView) lock.findViewById(R.id.nameTextView)).getText().toString());
        lock.findViewById(R.id.deleteRelativeLayout).performClick();
        assertEquals("当前是离线状态，不能进行此操作", ShadowToast.getTextOfLatestToast());

        // A relaunch without the extra gives the online screen, and the row is fetched again so
        // its clicks act on this instance rather than the offline one.
        list = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        lock = row(list);
        assertEquals("专享", ((TextView) lock.findViewById(R.id.shareTextView)).getText().toString());
        lock.findViewById(R.id.applyRelativeLayout).performClick();
        confirm();
        assertEquals("提交成功，正在审核", ShadowToast.getTextOfLatestToast());
        // The first application record is the one just submitted: its mac is the lock address
        // without colons, and its description names the lock by its number.
        JSONObject application = Backend.start().records("applications").getJSONObject(0);
        assertEquals("AABBCCDDEE03", application.getString("mac"));
        assertEquals("申请成为100003车位锁的投资人", application.getString("description"));

        lock.findViewById(R.id.deleteRelativeLayout).performClick();
        confirm();
        // Deleting clears the master field of the backend's third device record. The local list
        // falls back to header and footer only, a count of 2.
        assertEquals("", Backend.start().records("devices").getJSONObject(2).getString("master"));
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listview)).getRefreshableView();
        assertEquals(2, rows.getAdapter().getCount()); // the lock is gone
    }
}
