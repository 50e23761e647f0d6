/*
 * Drives one lot's space-details screen through lock binding and the type picker, reading the
 * backend record back after each step. openTheLot builds the lot list from the three extras the
 * map marker would send, and LotLockOnSiteTest uses it too. openA002 taps the second data row and
 * builds the details screen from the intent that tap started. The bind test moves between two
 * activities by hand: it pauses and stops the details controller while the bind screen runs, then
 * restarts and resumes it and expects the binding shown again.
 */
package com.dortevex.cloudpark.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Manage a lot's spaces, lock binding: the operator (13800000002) opens space A002 of 西乡智慧停车场,
 * unbinds its lock 100002, then binds it again from the list of his unbound locks; the type picker
 * opens on the space's type.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageParkingSpaceTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000002");
    }

    /** The lot as its map marker opens it: ParkingLotListActivity with X:PARKING_LOTID, X:ADDRESS, X:NAME. */
    static ParkingLotListActivity openTheLot() {
        Intent lotIntent = new Intent(RuntimeEnvironment.getApplication(), ParkingLotListActivity.class)
                .putExtra("com.dortevex.EXTRA_PARKING_LOTID", "20001")
                .putExtra("com.dortevex.EXTRA_ADDRESS", "广东省深圳市宝安区西乡街道宝源路1号")
                .putExtra("com.dortevex.EXTRA_NAME", "西乡智慧停车场");
        // setup() takes the activity through create, start and resume, and settle runs before
        // returning, so callers can read list rows at once.
        ParkingLotListActivity lot = Robolectric.buildActivity(ParkingLotListActivity.class, lotIntent).setup().get();
        Harness.settle();
        return lot;
    }

    /** Space A002 opened from the lot's list, as a tap on its row opens it. */
    private static ActivityController<ParkingLockStateDetailsActivity> openA002() {
        ParkingLotListActivity lot = openTheLot();
        ListView spaces = ((PullToRefreshListView) lot.findViewById(R.id.listview)).getRefreshableView();
        // The position is headers plus one because A002 is the second data row. The view argument
        // is null, so the click handling has to work from the position alone.
        spaces.performItemClick(null, spaces.getHeaderViewsCount() + 1, 0); // A002
        ActivityController<ParkingLockStateDetailsActivity> controller =
                Robolectric.buildActivity(ParkingLockStateDetailsActivity.class, shadowOf(lot).getNextStartedActivity()).setup();
        Harness.settle();
        return controller;
    }

    /**
     * Reads a view's text as a String. A ClassCastException is thrown if the id does not belong to
     * a TextView.
     */
    private static String text(ParkingLockStateDetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void unbindAndBindTheLockOfASpace() throws Exception {
        ActivityController<ParkingLockStateDetailsActivity> controller = openA002();
        ParkingLockStateDetailsActivity details = controller.get();
        assertEquals("A002", text(details, R.id.parkingPositionTextView));
        assertEquals("100002", text(details, R.id.parkingNumberTextView));
        // The right-hand label "解绑" shows the space has a lock bound, so the first click unbinds
        // it.
        assertEquals("解绑", text(details, R.id.rightText));

        details.findViewById(R.id.rightRelativeLayout).performClick();
        Harness.settle();
        assertEquals("解绑成功", ShadowToast.getTextOfLatestToast());
        // After unbinding, the lock number view is empty. The backend's second parkingspaces
        // record (index 1, A002) holds an empty parkinglockmac.
        assertEquals("", text(details, R.id.parkingNumberTextView));
        assertEquals("", Backend.start().records("parkingspaces").getJSONObject(1).getString("parkinglockmac"));

        details.findViewById(R.id.rightRelativeLayout).performClick(); // now "绑定"
        // The bind screen is only started here, not run. The test takes its intent and checks that
        // it carries A002's parking id, 50002.
        Intent bindIntent = shadowOf(details).getNextStartedActivity();
        assertEquals("50002", bindIntent.getStringExtra("com.dortevex.EXTRA_PARKING_ID"));
        // Pausing and stopping the details screen mirrors it going to the background while the
        // bind screen is on top; restart().resume() below brings it back.
        controller.pause().stop();
        ParkingLockBindActivity bind = Robolectric.buildActivity(ParkingLockBindActivity.class, bindIntent).setup().get();
        Harness.settle();
        ListView locks = ((PullToRefreshListView) bind.findViewById(R.id.listview)).getRefreshableView();
        // The count leaves out header and footer views, so it must show exactly one unbound lock
        // on offer.
        assertEquals(1, locks.getAdapter().getCount() - locks.getHeaderViewsCount() - locks.getFooterViewsCount());
        View row = locks.getAdapter().getView(locks.getHeaderViewsCount(), null, locks);
        assertEquals("100002", ((TextView) row.findViewById(R.id.codeTextView)).getText().toString());
        ((CheckBox) row.findViewById(R.id.bindSwitch)).setChecked(true);
        // Checking the switch triggers the bind. After settle, a success toast has appeared and
        // the bind screen has finished itself.
        Harness.settle();
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isFinishing());

        // The details screen re-reads the space on its return. Lock 100002 shows again, and the
        // backend maps A002 back to MAC AA:BB:CC:DD:EE:02.
        controller.restart().resume();
        Harness.settle();
        assertEquals("100002", text(details, R.id.parkingNumberTextView));
        assertEquals("AA:BB:CC:DD:EE:02", Backend.start().records("parkingspaces").getJSONObject(1).getString("parkinglockmac"));
    }

    @Test
    public void theTypePickerOpensOnTheSpaceType() throws Exception {
        // The type of A002 is set to 2 in the backend before the screen opens, so the picker's
        // starting value must come from the loaded record and not from a default.
        Harness.call("setParkingLockInfo", "userid", "10002", "parkingspaceid", "50002", "type", "2"); // 立体车位
        ParkingLockStateDetailsActivity details = openA002().get();

        details.findViewById(R.id.parkingTypeLinearLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // The picker value 2 matches the stored type. Pressing OK without moving the picker writes
        // the same value back, which the record then confirms.
        assertEquals(2, ((NumberPicker) picker.findViewById(R.id.typePicker)).getValue());
        picker.findViewById(R.id.okTextView).performClick();
        Harness.settle();
        assertEquals("2", Backend.start().records("parkingspaces").getJSONObject(1).getString("type"));
    }
}
