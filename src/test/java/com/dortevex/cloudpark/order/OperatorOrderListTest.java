package com.dortevex.cloudpark.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.operator.SelectorTimeActivity;
import com.dortevex.cloudpark.operator.TimeType;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;

/**
 * Operator order list: a driver has leased space A001 (lock 100001, invested in by 13800000002)
 * and paid 2 yuan; the operator lists the orders of a period, sees the order once with his 60 % share,
 * and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorOrderListTest {

    @Before
    public void setUp() throws Exception {
        Harness.start();
        Harness.settledLease("50001", "60"); // earlier: the driver leased space A001 for an hour and paid
        Harness.signIn("13800000002");
    }

    @Test
    public void periodListsTheOrderOnceWithTheOperatorsShare() throws Exception {
        // MoreActivity (non-LEASE) and TotalOperatorActivity: startActivity(new Intent(this, OperatorOrderListActivity.class))
        ActivityController<OperatorOrderListActivity> controller = Robolectric.buildActivity(OperatorOrderListActivity.class).setup();
        OperatorOrderListActivity activity = controller.get();
        Harness.settle();

        // the time button opens SelectorTimeActivity; it comes back with this month
        activity.findViewById(R.id.rightRelativeLayout).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectorTimeActivity.class.getName(), request.getComponent().getClassName());
        controller.pause().stop();
        Intent month = new Intent()
                .putExtra(SelectorTimeActivity.TIME_RESULT, new SimpleDateFormat("yyyy-MM").format(System.currentTimeMillis()))
                .putExtra(SelectorTimeActivity.TIME_TYPE, TimeType.MONTH);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, month);
        controller.restart().resume();
        Harness.settle();

        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listView)).getRefreshableView();
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        int row = list.getHeaderViewsCount();
        TextView money = (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.moneyTextView);
        assertEquals("1.2", money.getText().toString());

        list.performItemClick(null, row, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(OperatorOrderDetailedActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("100001", new JSONObject(details.getStringExtra("com.dortevex.EXTRA_ORDER_INFO")).getString("parkinglockcode"));
    }
}
