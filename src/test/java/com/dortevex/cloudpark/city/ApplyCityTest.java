/*
 * Follows a city partner from their own city list, through the city picker, to the application
 * page. It then checks the application the backend records and how a second visit shows it
 * pending. setUp signs in the partner and fills the local city table, which the picker reads from.
 * Each screen is built from the intent the previous one started, so the steps must run in this
 * order, with Harness.settle after each action that talks to the backend.
 */
package com.dortevex.cloudpark.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * City partner applies to run a city: the partner of 深圳市 (13800000005) picks 广州市 from the
 * city list and applies; the application waits for review, and the city's page says so.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplyCityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000005");
        CityProvider.queryAllCity(RuntimeEnvironment.getApplication()); // as SplashActivity fills the city table
        // Settles so the city query has filled the table before any activity reads it.
        Harness.settle();
    }

    @Test
    public void partnerAppliesForAnotherCity() throws Exception {
        // OperatorMainActivity's city button for role 5: startActivityForResult(new Intent(this, SelectorCityPartnerActivity.class), 880)
        SelectorCityPartnerActivity mine = Robolectric.buildActivity(SelectorCityPartnerActivity.class).setup().get();
        Harness.settle();
        GridView grid = (GridView) mine.findViewById(R.id.gridview);
        // At first only the partner's own city is listed.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("深圳市", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.city)).getText().toString());

        mine.findViewById(R.id.changeButton).performClick(); // 申请其他城市
        ApplyCitySelectorActivity selector = Robolectric.buildActivity(ApplyCitySelectorActivity.class,
                shadowOf(mine).getNextStartedActivity()).setup().get();
        ListView cities = (ListView) selector.findViewById(R.id.cityListView);
        assertEquals("广州市", ((City) cities.getAdapter().getItem(0)).getAreaname());
        // Position 0 is the city checked just above; clicking it starts the application page with
        // that city's code rather than returning a result.
        cities.performItemClick(null, 0, 0);
        Intent apply = shadowOf(selector).getNextStartedActivity();
        assertEquals("440100", apply.getStringExtra("city_code"));

        ApplyCityActivity page = Robolectric.buildActivity(ApplyCityActivity.class, apply).setup().get();
        Harness.settle();
        // The apply layout shows because this city has no application yet.
        assertEquals(View.VISIBLE, page.findViewById(R.id.applyRelativeLayout).getVisibility());
        page.findViewById(R.id.changeButton).performClick(); // 申请成为城市合伙人
        Harness.settle();
        assertTrue(page.isFinishing());
        // The apply click must have created exactly one application record, carrying this city
        // code and the partner's user id.
        JSONArray applications = Backend.start().records("applications");
        assertEquals(1, applications.length());
        assertEquals("440100", applications.getJSONObject(0).getString("areacode"));
        assertEquals("10005", applications.getJSONObject(0).getString("userid"));

        // A fresh page from the same intent reloads the city's state, so it now shows the pending
        // layout instead of the apply one.
        ApplyCityActivity again = Robolectric.buildActivity(ApplyCityActivity.class, apply).setup().get();
        Harness.settle();
        assertEquals(View.VISIBLE, again.findViewById(R.id.applyingRelativeLayout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.applyRelativeLayout).getVisibility());
    }
}
