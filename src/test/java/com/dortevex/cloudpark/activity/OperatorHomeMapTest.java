package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.state.ParkingLotListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Operator home map, as the city partner of 深圳市 (13800000005): his map marks the lots of his
 * city, which it knows from his partner cities, and a marker opens the lot's spaces.
 */
@RunWith(RobolectricTestRunner.class)
public class OperatorHomeMapTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000005");
    }

    @Test
    public void partnersMapMarksTheLotsOfHisCity() {
        // Splash / login start the map with no extras for every role but LEASE
        OperatorMainActivity main = Robolectric.buildActivity(OperatorMainActivity.class).setup().get();
        Harness.settle();
        main.findViewById(R.id.currentAddressRelativeLayout).performClick(); // locate again
        Harness.settle();

        assertEquals("深圳市", ((TextView) main.findViewById(R.id.cityTextView)).getText().toString());
        ArrayList<View> markers = new ArrayList<>();
        main.findViewById(R.id.bmapView).findViewsWithText(markers, "西乡智慧停车场", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, markers.size());
        assertEquals(R.id.map_marker, markers.get(0).getId());

        markers.get(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ParkingLotListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("20001", next.getStringExtra("com.dortevex.EXTRA_PARKING_LOTID"));
        assertEquals("西乡智慧停车场", next.getStringExtra("com.dortevex.EXTRA_NAME"));
    }
}
