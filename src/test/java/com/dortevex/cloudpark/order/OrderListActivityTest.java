/*
 * Checks two ways back to a driver's orders. Setup leaves a settled lease of A002 and a running
 * lease of A001. On the map screen, the scan area must be hidden and the current-order button must
 * start NormalOrderActivity for space 50001 with orderprocess 11. The history screen must list two
 * orders. Clicking the row with orderprocess 12 must start NormalOrderDetailedActivity, which
 * shows the lot name, space A002 and the amount 2.
 */
package com.dortevex.cloudpark.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Resume my current order / see order history: with a lease running, the map's order button
 * opens it; the history lists it with a settled lease, whose row opens its bill.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderListActivityTest {

    /**
     * The order of setup steps matters: signing in comes before the settled lease of 50002 for 30,
     * and the direct normalLeaseParking call for 50001 leaves a lease still running.
     */
    @Before
    public void setUp() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        // earlier: a lease of A002 settled, and a lease of A001 running now
        Harness.settledLease("50002", "30");
        Harness.call("normalLeaseParking", "userid", "10001", "parkingspaceid", "50001", "minutes", "60");
    }

    /**
     * Drains started intents until one targets screen. If none does, getNextStartedActivity
     * returns null and the loop throws a NullPointerException, failing the test.
     */
    private static Intent next(Activity activity, Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity(); // skips the map's first-run guide
        } while (!next.getComponent().getClassName().equals(screen.getName()));
        return next;
    }

    @Test
    public void theCurrentLeaseResumesAndASettledOneShowsItsBill() throws Exception {
        NormalMainActivity main = Robolectric.buildActivity(NormalMainActivity.class).setup().get();
        Harness.settle();
        // With a lease running, the map hides its scan area.
        assertEquals(View.GONE, main.findViewById(R.id.scanRelativeLayout).getVisibility());
        main.findViewById(R.id.currentOrderButton).performClick();
        Harness.settle();
        Intent current = next(main, NormalOrderActivity.class);
        assertEquals("50001", current.getStringExtra("com.dortevex.EXTRA_PARKING_ID"));
        // The order passed along carries orderprocess 11, the state the running lease is checked
        // for; the settled one is 12.
        assertEquals(11, new JSONObject(current.getStringExtra("com.dortevex.EXTRA_ORDER_INFO")).getInt("orderprocess"));

        OrderListActivity history = Robolectric.buildActivity(OrderListActivity.class).setup().get(); // from "我的"
        Harness.settle();
        ListView rows = ((PullToRefreshListView) history.findViewById(R.id.listView)).getRefreshableView();
        // Data rows exclude headers and footers: one settled lease plus one running lease gives 2.
        assertEquals(2, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
        // Every adapter position is scanned, headers included; only items that are a JSONObject
        // with orderprocess 12 are clicked, which here is just the settled A002 lease.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof JSONObject && ((JSONObject) row).getInt("orderprocess") == 12) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        Intent bill = next(history, NormalOrderDetailedActivity.class);
        NormalOrderDetailedActivity detailed = Robolectric.buildActivity(NormalOrderDetailedActivity.class, bill).setup().get();
        // The bill is built from the intent the history started, so it shows the seeded lot's name
        // for space A002.
        assertEquals("西乡智慧停车场", ((TextView) detailed.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("A002", ((TextView) detailed.findViewById(R.id.positionTextView)).getText().toString());
        assertEquals("2", ((TextView) detailed.findViewById(R.id.moneyTextView)).getText().toString());
    }
}
