/*
 * Checks that an investor can give up a lock from the operator parking list. The test counts the
 * two locks between the list's headers and footers, then opens the unbind confirmation on the
 * first row and checks its message. After confirming, it requires a success toast, a one-row list
 * now led by the other lock, and cleared links on the backend. Those links are the device's
 * investor id and the space's lock address.
 */
package com.dortevex.cloudpark.parkinglot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Investor's locks: the lock investor (13800000002) lists his locks 100001 and 100002 and gives up
 * 100001; after his confirmation it leaves his list and its space A001.
 */
@RunWith(RobolectricTestRunner.class)
public class InvestorLocksTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000002");
    }

    @Test
    public void giveUpTheInvestmentInALock() throws Exception {
        // MoreActivity's feedback row for an operator: startActivity(new Intent(this, OperatorParkingListActivity.class))
        OperatorParkingListActivity activity = Robolectric.buildActivity(OperatorParkingListActivity.class).setup().get();
        Harness.settle();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listview)).getRefreshableView();
        // The header count gives the first data position, so the counts subtract headers and
        // footers instead of assuming the pull-to-refresh layout.
        int first = list.getHeaderViewsCount();
        assertEquals(2, list.getAdapter().getCount() - first - list.getFooterViewsCount());
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("100001", ((TextView) row.findViewById(R.id.numberTextView)).getText().toString());

        // Unbinding asks for confirmation first, and the dialog's message names the lock's number.
        row.findViewById(R.id.unBindRelativeLayout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认解除100001车位锁的投资人身份？解除的同时会解除车位锁跟车位之间的绑定关系",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();

        assertEquals("解绑车位锁投资人成功", ShadowToast.getTextOfLatestToast());
        // Only one lock remains, and 100002 moves up to the first data position.
        assertEquals(1, list.getAdapter().getCount() - first - list.getFooterViewsCount());
        assertEquals("100002", ((TextView) list.getAdapter().getView(first, null, list)
                .findViewById(R.id.numberTextView)).getText().toString());
        // The first device record loses its investor id and the first space record its lock
        // address, so a single confirmation clears both links.
        assertEquals("", Backend.start().records("devices").getJSONObject(0).getString("operatoruserid"));
        assertEquals("", Backend.start().records("parkingspaces").getJSONObject(0).getString("parkinglockmac"));
    }
}
