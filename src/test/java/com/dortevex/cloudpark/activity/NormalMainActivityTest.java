package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglot.ParkingListActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Find parking on the map: after the first location fix (宝安区, next to the seeded lot) the map
 * shows the lot's marker with its free / shared space counts; tapping it opens the lot's spaces.
 * A place found by the search is navigated to from where the driver is.
 */
@RunWith(RobolectricTestRunner.class)
public class NormalMainActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    @Test
    public void theNearbyLotIsMarkedAndItsMarkerOpensItsSpaces() {
        // Splash / login start the map with no extras
        NormalMainActivity main = Robolectric.buildActivity(NormalMainActivity.class).setup().get();
        Harness.settle();

        assertEquals("深圳市", ((TextView) main.findViewById(R.id.cityTextView)).getText().toString());
        ArrayList<View> markers = new ArrayList<>();
        main.findViewById(R.id.bmapView).findViewsWithText(markers, "西乡智慧停车场", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, markers.size());
        assertEquals(R.id.map_marker, markers.get(0).getId());
        assertEquals("西乡智慧停车场 2 / 3", ((TextView) markers.get(0)).getText().toString());

        markers.get(0).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        while (next != null && !next.getComponent().getClassName().equals(ParkingListActivity.class.getName())) {
            next = shadowOf(main).getNextStartedActivity(); // the first-run guide opens before
        }
        assertEquals("20001", next.getStringExtra("com.dortevex.EXTRA_PARKING_LOTID"));
        assertEquals("西乡智慧停车场", next.getStringExtra("com.dortevex.EXTRA_NAME"));
        assertEquals("广东省深圳市宝安区西乡街道宝源路1号", next.getStringExtra("com.dortevex.EXTRA_ADDRESS"));
    }

    @Test
    public void navigationToASearchedPlaceStartsWhereTheDriverIs() {
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);
        NormalMainActivity main = Robolectric.buildActivity(NormalMainActivity.class).setup().get();
        Harness.settle();

        main.findViewById(R.id.addressEditText).performClick();
        ((EditText) main.findViewById(R.id.edit)).setText("宝源路");
        Harness.settle(); // the search suggests the place, at the stand-in's position
        ListView places = main.findViewById(R.id.listview);
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        Harness.settle();
        main.findViewById(R.id.navigationImageView).performClick();

        Intent route = shadowOf(main).getNextStartedActivity();
        while (route != null && route.getData() == null) {
            route = shadowOf(main).getNextStartedActivity(); // the first-run guide opens before
        }
        double[] kept = BluetoothUtil.bdToGaoDe(113.8705, 22.5780); // as the search list keeps the place
        double[] place = BluetoothUtil.bd_encrypt(kept[0], kept[1]);
        assertEquals("baidumap://map/direction?&origin=22.578,113.8705&destination=latlng:" + place[1] + "," + place[0]
                + "|name:宝源路&mode=driving", route.getData().toString());
    }
}
