/*
 * Tests the recent logins list. After sign-in the main screen is opened once, and then the
 * settings page's logins entry yields the intent that builds the logins page. The single row is
 * checked for its index, a place under 广东省深圳市 and today's date.
 */
package com.dortevex.cloudpark.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * See my recent logins: opening the map records where the driver signed in; the settings'
 * "最近登录" page lists it with its place and time.
 */
@RunWith(RobolectricTestRunner.class)
public class LatelyLoginActivityTest {

    @Test
    public void theMapsSignInIsListed() {
        Harness.start();
        Harness.signIn("13800000001");
        // Opening the main screen is what produces the login record this test later finds, and
        // settle lets it reach the server.
        Robolectric.buildActivity(NormalMainActivity.class).setup();
        Harness.settle();

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.latelyLoginTextView).performClick();
        LatelyLoginActivity logins = Robolectric.buildActivity(LatelyLoginActivity.class,
                shadowOf(setting).getNextStartedActivity()).setup().get();
        Harness.settle();

        ListView list = ((PullToRefreshListView) logins.findViewById(R.id.listView)).getRefreshableView();
        shadowOf(list).populateItems();
        // The pull list's header and footer views are subtracted so that only login rows are
        // counted.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("1", ((TextView) row.findViewById(R.id.positionTextView)).getText().toString());
        // The place is checked only by its prefix and the time only by today's date in yyyy-MM-dd,
        // so the rest of each text can vary.
        assertTrue(((TextView) row.findViewById(R.id.cityTextView)).getText().toString().startsWith("广东省深圳市"));
        assertTrue(((TextView) row.findViewById(R.id.timeTextView)).getText().toString()
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
    }
}
