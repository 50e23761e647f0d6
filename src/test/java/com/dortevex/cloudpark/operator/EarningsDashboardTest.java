package com.dortevex.cloudpark.operator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.text.SimpleDateFormat;

/**
 * Earnings dashboard: a driver has leased space A001 (lock 100001, invested in by 13800000002)
 * and paid 2 yuan; the operator sees his 60 % share in all and for the chosen period, and follows it
 * down to the lot and to the space.
 */
@RunWith(RobolectricTestRunner.class)
public class EarningsDashboardTest {

    @Before
    public void setUp() throws Exception {
        Harness.start();
        Harness.settledLease("50001", "60"); // earlier: the driver leased space A001 for an hour and paid
        Harness.signIn("13800000002");
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void operatorSeesHisShareForThePeriodDownToTheSpace() {
        // OperatorMainActivity's profit button: startActivity(new Intent(this, TotalOperatorActivity.class))
        TotalOperatorActivity total = Robolectric.buildActivity(TotalOperatorActivity.class).setup().get();
        Harness.settle();
        assertEquals("1.2元", text(total.getWindow().getDecorView(), R.id.totalOperatorTextView));
        assertEquals("日收益", text(total.getWindow().getDecorView(), R.id.totalTipTextView));
        assertEquals("1.2元", text(total.getWindow().getDecorView(), R.id.dayOperatorTextView));

        // the period button opens SelectorTimeActivity; it comes back with this year
        total.findViewById(R.id.selectorTimeRelativeLayout).performClick();
        Intent request = shadowOf(total).getNextStartedActivity();
        assertEquals(SelectorTimeActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(total).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(SelectorTimeActivity.TIME_RESULT, new SimpleDateFormat("yyyy").format(System.currentTimeMillis()))
                .putExtra(SelectorTimeActivity.TIME_TYPE, TimeType.YEAR));
        Harness.settle();
        assertEquals("年收益", text(total.getWindow().getDecorView(), R.id.totalTipTextView));
        assertEquals("1.2元", text(total.getWindow().getDecorView(), R.id.dayOperatorTextView));

        ListView lots = (ListView) total.findViewById(R.id.listview);
        assertEquals("100.0%", text(lots.getAdapter().getView(0, null, lots), R.id.proportionTextView));
        lots.performItemClick(null, 0, 0);
        ParkingLotOperatorActivity lot = Robolectric.buildActivity(ParkingLotOperatorActivity.class,
                shadowOf(total).getNextStartedActivity()).setup().get();
        Harness.settle();

        ListView spaces = ((PullToRefreshListView) lot.findViewById(R.id.listview)).getRefreshableView();
        View a001 = spaces.getAdapter().getView(spaces.getHeaderViewsCount(), null, spaces);
        assertEquals("100001", text(a001, R.id.numberTextView));
        assertEquals("1.2元", text(a001, R.id.moneyTextView));
        assertEquals("60%", text(a001, R.id.proportionTextView));
    }
}
