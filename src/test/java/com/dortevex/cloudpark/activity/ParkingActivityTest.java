package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.order.NormalOrderActivity;
import com.google.zxing.client.android.ScanQRActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Park now by lock code or QR: the map's scan button opens the code screen with the scanner; a
 * scanned WeChat QR fills in the lock code, a typed code is looked up in the current city; either
 * opens the lease order for the lock's space, and a lock on no open space is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingActivityTest {

    private ParkingActivity parking;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
        NormalMainActivity main = Robolectric.buildActivity(NormalMainActivity.class).setup().get();
        Harness.settle(); // the first fix sets the city code
        main.findViewById(R.id.scanRelativeLayout).performClick();
        Intent scan = shadowOf(main).peekNextStartedActivity();
        while (!scan.getComponent().getClassName().equals(ParkingActivity.class.getName())) {
            shadowOf(main).getNextStartedActivity(); // the first-run guide opened before
            scan = shadowOf(main).peekNextStartedActivity();
        }
        parking = Robolectric.buildActivity(ParkingActivity.class, scan).setup().get();
    }

    private void type(String code) {
        TextView field = (TextView) parking.findViewById(R.id.codeEditText);
        field.setText(""); // the user clears the field, then types
        field.setText(code);
    }

    private String lease() {
        parking.findViewById(R.id.leaseButton).performClick();
        Harness.settle();
        Intent next = shadowOf(parking).getNextStartedActivity();
        assertEquals(NormalOrderActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("com.dortevex.EXTRA_PARKING_ID");
    }

    @Test
    public void scannedOrTypedCodeOpensTheLeaseOfItsSpace() {
        ShadowActivity.IntentForResult scanner = shadowOf(parking).getNextStartedActivityForResult();
        assertEquals(ScanQRActivity.class.getName(), scanner.intent.getComponent().getClassName());
        shadowOf(parking).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://weixin.qq.com/q/cloudpark100001"));
        Harness.settle();
        assertEquals("100001", ((TextView) parking.findViewById(R.id.codeEditText)).getText().toString());
        assertEquals("50001", lease());

        type("100002");
        assertEquals("50002", lease());

        type("100003"); // a lock on no space
        parking.findViewById(R.id.leaseButton).performClick();
        Harness.settle();
        assertEquals("该车位暂未开放", ShadowToast.getTextOfLatestToast());
    }
}
