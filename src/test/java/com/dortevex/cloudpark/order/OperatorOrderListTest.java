package com.dortevex.cloudpark.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.text.SimpleDateFormat;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * J48 Operator order list: a driver has leased space A001 (lock 100001, invested in by 13800000002)
 * and paid 2 yuan; the operator lists the orders of a period, sees the order once with his 60 % share,
 * and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorOrderListTest {

    @Before
    public void setUp() {
        Harness.start();
        final String[] orderId = new String[1];
        ServiceApi.normalLeaseParking("10001", "50001", "60", new Callback() {
            @Override public void onFailure(Call call, IOException e) {
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    orderId[0] = new JSONObject(response.body().string()).getJSONObject("record").getString("parkingspaceorderid");
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
        Harness.settle();
        ServiceApi.normalFinishOrder("10001", orderId[0], new Callback() {
            @Override public void onFailure(Call call, IOException e) {
            }

            @Override public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        Harness.settle();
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
