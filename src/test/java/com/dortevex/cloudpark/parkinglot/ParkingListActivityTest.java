/*
 * Opens a lot's space list with the extras the map marker sends and checks where each choice
 * leads. tap finds a space by serial number, clicks it and returns the intent that was started. A
 * lease space leads to the normal order and a reservable one to the reservation order, each
 * carrying the space id and a closing hour of 24. One-key parking picks the reservable space. The
 * navigation test installs a map app, chooses it in the dialog and compares the started route URI
 * against coordinates computed with the app's own conversion.
 */
package com.dortevex.cloudpark.parkinglot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.order.BespeakOrderActivity;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.dortevex.cloudpark.util.BluetoothUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Browse a lot and choose a space: the lot's open spaces are listed; a space that takes
 * reservations opens the reservation order, another the lease order, each with the space and its
 * closing hour; one-key parking picks a free reservable space (and hands on its closing hour too).
 * Navigate to the lot: the chosen map app gets a driving route from here to the lot.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingListActivityTest {

    /**
     * Built and settled in setUp for lot 20001, so each test starts with the space list already
     * loaded.
     */
    private ParkingListActivity list;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
        // as the map's marker opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParkingListActivity.class)
                .putExtra("com.dortevex.EXTRA_PARKING_LOTID", "20001")
                .putExtra("com.dortevex.EXTRA_ADDRESS", "广东省深圳市宝安区西乡街道宝源路1号")
                .putExtra("com.dortevex.EXTRA_NAME", "西乡智慧停车场");
        list = Robolectric.buildActivity(ParkingListActivity.class, intent).setup().get();
        Harness.settle();
    }

    /**
     * Non-JSON items such as the pull header and footer are skipped by instanceof. Each row whose
     * serial number matches is clicked, and the intent started is returned; it is null when no row
     * matched.
     */
    private Intent tap(String serialnumber) {
        ListView rows = ((PullToRefreshListView) list.findViewById(R.id.listView)).getRefreshableView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof JSONObject && serialnumber.equals(((JSONObject) row).optString("serialnumber"))) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        Harness.settle();
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void aSpaceOpensItsOrderScreen() {
        // The lot reports two free spaces.
        assertEquals("2", ((TextView) list.findViewById(R.id.freeTextView)).getText().toString());

        Intent lease = tap("A002");
        assertEquals(NormalOrderActivity.class.getName(), lease.getComponent().getClassName());
        assertEquals("50002", lease.getStringExtra("com.dortevex.EXTRA_PARKING_ID"));
        // The default of -1 tells a missing closing hour apart from a real one; the lease order
        // gets hour 24.
        assertEquals(24, lease.getIntExtra("com.dortevex.EXTRA_END_HOUR", -1));

        Intent bespeak = tap("A001");
        assertEquals(BespeakOrderActivity.class.getName(), bespeak.getComponent().getClassName());
        assertEquals("50001", bespeak.getStringExtra("com.dortevex.EXTRA_PARKING_ID"));

        // One-key parking picks 50001, the reservable space, and passes on the same closing hour
        // as a tap would.
        list.findViewById(R.id.onekeyButton).performClick();
        Harness.settle();
        Intent oneKey = shadowOf(list).getNextStartedActivity();
        assertEquals(BespeakOrderActivity.class.getName(), oneKey.getComponent().getClassName());
        assertEquals("50001", oneKey.getStringExtra("com.dortevex.EXTRA_PARKING_ID"));
        assertEquals(24, oneKey.getIntExtra("com.dortevex.EXTRA_END_HOUR", -1)); // the reservation checks it
    }

    @Test
    public void navigationHandsTheRouteToTheLotToBaiduMap() {
        // Installing a package under that name makes the map app appear as a choice in the
        // navigation dialog.
        PackageInfo baidu = new PackageInfo();
        baidu.packageName = "com.baidu.BaiduMap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(baidu);

        list.findViewById(R.id.navigationImageView).performClick();
        ArrayList<View> items = new ArrayList<>();
        // The choice is found by its visible text in the dialog's view tree and then clicked.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(items, "百度地图", View.FIND_VIEWS_WITH_TEXT);
        items.get(0).performClick();
        Harness.settle(); // the location fix comes

        Intent route = shadowOf(list).getNextStartedActivity();
        // The expected destination comes from the app's own bd_encrypt, called with longitude then
        // latitude. The URI uses index 1 as latitude and index 0 as longitude.
        double[] lot = BluetoothUtil.bd_encrypt(113.8700, 22.5775);
        // The origin is the location fix delivered during settle, and the route is requested in
        // driving mode.
        assertEquals("baidumap://map/direction?&origin=22.578,113.8705&destination=latlng:" + lot[1] + "," + lot[0]
                + "|name:西乡智慧停车场&mode=driving", route.getData().toString());
    }
}
