/*
 * Files a fault report through ServiceApi in setUp, then acts as the operator. The operator opens
 * the fault from the pending list, closes it on the details screen and finds it in the history.
 * The report is sent and settled before the operator signs in, so it is stored before the list
 * loads. The list's controller is kept so pausing and resuming it reloads the pending faults.
 * firstRow lays out the ListView so a data row below any header can be read and clicked.
 */
package com.dortevex.cloudpark.fault;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.api.ServiceApi;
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
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Handle fault reports: a driver has reported a fault on space A001 (lock 100001, invested in by
 * 13800000002); its operator finds it among the pending faults, opens it and closes it, and it moves
 * to the history.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultHandleTest {

    @Before
    public void setUp() {
        Harness.start();
        // The report targets parking space 50001; the list is expected to show it under lock
        // number 100001.
        Map<String, String> report = new HashMap<>();
        report.put("declareuserid", "10001");
        report.put("parkingspaceid", "50001");
        report.put("contactmobile", "13800000001");
        report.put("indicatorlightcolor", "1");
        report.put("occupied", "0");
        report.put("contactname", "故障人");
        report.put("description", "车位锁不降");
        // The callback only closes the response; the report is checked through the screens, not
        // through this reply.
        ServiceApi.upDataFault(report, null, null, null, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
            }

            @Override public void onResponse(Call call, Response response) {
                response.close();
            }
        });
        // Settling lets the upload reach the backend before the operator signs in.
        Harness.settle();
        Harness.signIn("13800000002");
    }

    private static View firstRow(ListView list) {
        // ListView children exist only after layout; populateItems lays them out so getChildAt
        // finds them.
        shadowOf(list).populateItems();
        // Skipping the header views gives the first data row.
        return list.getChildAt(list.getHeaderViewsCount());
    }

    @Test
    public void operatorClosesPendingFault() throws Exception {
        ActivityController<FaultListActivity> pending = Robolectric.buildActivity(FaultListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FaultListActivity.class)).setup();
        Harness.settle();
        ListView list = ((PullToRefreshListView) pending.get().findViewById(R.id.listview)).getRefreshableView();
        View row = firstRow(list);
        assertEquals("100001", ((TextView) row.findViewById(R.id.numberTextView)).getText().toString());
        // The click position counts header views, so it is offset by their number.
        list.performItemClick(row, list.getHeaderViewsCount(), 0);

        FaultDetailsActivity details = Robolectric.buildActivity(FaultDetailsActivity.class,
                shadowOf(pending.get()).getNextStartedActivity()).setup().get();
        Harness.settle();
        assertEquals("西乡智慧停车场", ((TextView) details.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("车位锁不降", ((TextView) details.findViewById(R.id.descTextView)).getText().toString());
        details.findViewById(R.id.finishFaultButton).performClick();
        Harness.settle();
        assertEquals("故障已处理", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, details.findViewById(R.id.finishFaultRelativeLayout).getVisibility());
        // The backend record's dealprocess must read 1 after the close.
        assertEquals("1", Backend.start().records("faults").getJSONObject(0).getString("dealprocess"));

        pending.pause().resume(); // back on the list: it reloads the pending faults
        Harness.settle();
        // Data rows are the adapter count minus headers and footers; none may remain pending.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // The list's right button opens the fault history.
        pending.get().findViewById(R.id.rightRelativeLayout).performClick();
        FaultHistoryActivity history = Robolectric.buildActivity(FaultHistoryActivity.class,
                shadowOf(pending.get()).getNextStartedActivity()).setup().get();
        Harness.settle();
        View done = firstRow(((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView());
        assertEquals("100001", ((TextView) done.findViewById(R.id.numberTextView)).getText().toString());
    }
}
