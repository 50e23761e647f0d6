/*
 * Tests the applications list after one city application. The test signs in a user, opens the city
 * application screen with a city name and code, taps its button, and then opens the applications
 * list. It counts only data rows and checks the one row's type and state. It then pulls up for
 * more and checks that the count is unchanged.
 */
package com.dortevex.cloudpark.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.city.ApplyCityActivity;
import com.dortevex.cloudpark.host.Harness;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * See my applications: a city application sent from the partner page is listed as pending;
 * pulling up for more when there is no more page adds no rows (it used to load page 1 again).
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyInfoActivityTest {

    /** A finger dragging the list up from its first row. */
    private static void pullUp(View view) {
        // All events share down time t. The down is at y 100, then 20 moves step y from 80 to -300
        // by 20, each at event time t+100-y (y 80 at t+20, y -300 at t+400). The up comes at
        // t+500.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        for (int y = 80; y >= -300; y -= 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 - y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 50, -300, 0));
    }

    /**
     * The pull-to-refresh list adds header and footer views to the adapter count, so they are
     * subtracted to count data rows only.
     */
    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void aCityApplicationIsListedOnce() {
        Harness.start();
        Harness.signIn("13800000003");
        Intent apply = new Intent().putExtra("city_name", "广州市").putExtra("city_code", "440100");
        ApplyCityActivity city = Robolectric.buildActivity(ApplyCityActivity.class, apply).setup().get();
        Harness.settle();
        city.findViewById(R.id.changeButton).performClick();
        Harness.settle();

        ApplyInfoActivity applications = Robolectric.buildActivity(ApplyInfoActivity.class).setup().get();
        Harness.settle();
        PullToRefreshListView pull = applications.findViewById(R.id.listview);
        ListView list = pull.getRefreshableView();
        // populateItems lays the rows out as children, so getChildAt can reach the first data row
        // after the headers.
        shadowOf(list).populateItems();
        assertEquals(1, rows(list));
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("城市申请", ((TextView) row.findViewById(R.id.typeName)).getText().toString());
        assertEquals("申核中", ((TextView) row.findViewById(R.id.state)).getText().toString());

        pullUp(pull);
        Harness.settle();
        // Settle and two seconds of main looper time let any load that the pull started finish
        // before the rows are counted again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, rows(list));
    }
}
