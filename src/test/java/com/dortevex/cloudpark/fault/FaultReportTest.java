/*
 * Drives the fault screens under Robolectric, signed in as one user before each test. The first
 * test walks a report from photos and a QR scan to the record the backend stores, then into the
 * history list and the details screen. Each next screen is built from the intent the previous one
 * started, so the test follows the app's own navigation. The second test seeds eleven faults
 * straight into the backend, then checks that the history shows ten and that a pull up adds the
 * eleventh.
 */
package com.dortevex.cloudpark.fault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.AppHost;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Report a parking-space fault and follow it: a driver opens the report from "Me" (no extras),
 * takes three photos, scans the lock's QR code, sends the report, then finds it in the history and
 * opens its details; pulling the history up from its end adds the next page of reports.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultReportTest {

    @Before
    public void setUp() {
        Harness.start();
        // Sign-in comes before any screen is built, since these screens are opened directly rather
        // than through a login screen.
        Harness.signIn("13800000001");
    }

    @Test
    public void reportThenFollowInHistory() throws Exception {
        // setup() runs create, start and resume, so the screen's views can be clicked at once.
        FaultActivity report = Robolectric.buildActivity(FaultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FaultActivity.class)).setup().get();
        // The three photo slots are filled in order, and the loop index also names each photo
        // file, from image1.png to image3.png.
        int[] slots = {R.id.image1RelativeLayout, R.id.image2RelativeLayout, R.id.image3RelativeLayout};
        for (int i = 0; i < slots.length; i++) {
            // Each slot opens an action sheet; its first item starts the camera, whose intent is
            // taken from the shadow so that it can be answered.
            report.findViewById(slots[i]).performClick();
            ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.widget_action_sheet_items))
                    .getChildAt(0).performClick(); // 拍照
            Intent camera = shadowOf(report).getNextStartedActivity();
            // The result below carries no data Intent, so the photo exists only as this 800x600
            // PNG file on external storage, written before RESULT_OK is delivered.
            File photo = new File(Environment.getExternalStorageDirectory(), "image" + (i + 1) + ".png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(report).receiveResult(camera, Activity.RESULT_OK, null);
        }
        // The scan's result carries the QR text under "result"; as asserted below, the parking
        // number field gets 100001 from the text's ending.
        report.findViewById(R.id.scanRelativeLayout).performClick();
        shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("result", "http://weixin.qq.com/q/cloudpark100001"));
        // Lets the screen's pending work finish before the field is read.
        Harness.settle();
        assertEquals("100001", ((EditText) report.findViewById(R.id.parkingNumberEditText)).getText().toString());
        // The red choice reaches the backend as indicatorlightcolor "1", as asserted below.
        report.findViewById(R.id.redRadioButton).performClick();
        ((EditText) report.findViewById(R.id.descEditText)).setText("车位锁抬不起来");
        // Sending uploads the photos and posts the report; the toast and the stored record are
        // there to check only after settling.
        report.findViewById(R.id.failureButton).performClick();
        Harness.settle();

        assertEquals("提交成功，我们会尽快处理", ShadowToast.getTextOfLatestToast());
        // The first stored fault is read as this report; it holds the space id 50001 rather than
        // the number 100001 shown on screen.
        JSONObject fault = Backend.start().records("faults").getJSONObject(0);
        assertEquals("50001", fault.getString("parkingspaceid"));
        assertEquals("1", fault.getString("indicatorlightcolor"));
        assertEquals("车位锁抬不起来", fault.getString("description"));
        assertTrue(fault.getString("pic3rdurl").endsWith("-3.jpg")); // the third photo was uploaded

        // The title bar's right button opens the history, and the intent it started builds that
        // screen.
        report.findViewById(R.id.rightRelativeLayout).performClick();
        FaultNormalHistoryActivity history = Robolectric.buildActivity(FaultNormalHistoryActivity.class,
                shadowOf(report).getNextStartedActivity()).setup().get();
        Harness.settle();
        ListView list = ((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView();
        // populateItems lays the rows out so getChildAt can find them; the first report row sits
        // after the header views, so its child index and position are both getHeaderViewsCount().
        shadowOf(list).populateItems();
        View row = list.getChildAt(list.getHeaderViewsCount());
        assertEquals("100001", ((TextView) row.findViewById(R.id.numberTextView)).getText().toString());
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        FaultNormalDetailsActivity details = Robolectric.buildActivity(FaultNormalDetailsActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        Harness.settle();
        // The new report shows its status text, the position A001 and the typed description.
        assertEquals("待解决", ((TextView) details.findViewById(R.id.statusTextView)).getText().toString());
        assertEquals("A001", ((TextView) details.findViewById(R.id.positionTextView)).getText().toString());
        assertEquals("车位锁抬不起来", ((TextView) details.findViewById(R.id.descTextView)).getText().toString());
    }

    @Test
    @Config(qualifiers = "+h4000dp") // the whole first page is on screen, so the list's end can be pulled
    public void pullingUpAddsTheNextPage() throws Exception {
        // Eleven reports are one more than the ten the first page shows, so the next page holds
        // exactly one.
        for (int i = 1; i <= 11; i++) {
            // Harness.call posts straight to the backend's upDataFault without any screen; the
            // arguments after the call name are name-value pairs.
            Harness.call("upDataFault", "declareuserid", "10001", "parkingspaceid", "50003",
                    "indicatorlightcolor", "1", "occupied", "0", "description", "故障" + i);
        }
        // Built with no intent, the history loads its first page as it starts, and settle lets
        // that load finish.
        FaultNormalHistoryActivity history = Robolectric.buildActivity(FaultNormalHistoryActivity.class).setup().get();
        Harness.settle();
        PullToRefreshListView pull = history.findViewById(R.id.listview);
        ListView list = pull.getRefreshableView();
        // The adapter also counts header and footer views, so they are subtracted to count
        // reports.
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // AppHost.pull drags up from the list's end as a finger does, so the list's own code asks
        // for the next page.
        AppHost.pull(pull, "up");
        Harness.settle();
        assertEquals(11, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }
}
