/*
 * Tests the phone holder screen for one holder address. Setup signs a driver in, builds the lock
 * list, runs the bound-holder query and settles, so the driver's locks and holders exist on the
 * phone. It then builds the holder screen from an intent that carries the address. Each test
 * drives the UI and then checks both the stub server's records and the screen. The controller is
 * kept in a field so a test can pause and resume the screen to make it rebuild its list.
 */
package com.dortevex.cloudpark.phoneholder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.device.UpDataDeviceServiceUtil;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Phone holder: link my parking lock to the holder, keep its SOS contacts on the server, and
 * mark where the car is parked (the compass button).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneholderActivityTest {
    /**
     * The holder's address in colon form. The server stores it with the colons dropped, as
     * linksMyLock checks.
     */
    private static final String HOLDER = "AA:BB:CC:DD:EE:11";
    private ActivityController<PhoneholderActivity> mHolder;

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
        // My locks as the lock list stores them, my holders as the main screen syncs them.
        Robolectric.buildActivity(ParkinglockListActivity.class).setup();
        UpDataDeviceServiceUtil.setContext(RuntimeEnvironment.getApplication());
        UpDataDeviceServiceUtil.queryAllBindPhoneholder();
        Harness.settle();
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PhoneholderActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", HOLDER);
        // The address goes in the same extra key that the holder list puts on its intent, so this
        // screen opens as it would from that list.
        mHolder = Robolectric.buildActivity(PhoneholderActivity.class, it).setup();
    }

    @Test
    public void linksMyLock() throws Exception {
        // Before any link exists, the lock list holds only its add row. Position 0 is that row,
        // and clicking it opens the relation picker.
        ListView locks = mHolder.get().findViewById(R.id.listview);
        assertEquals(1, locks.getAdapter().getCount()); // only the "add" row
        locks.performItemClick(null, 0, 0);
        // Robolectric records the started intent but doesn't start the activity, so the picker is
        // built from that intent by hand.
        Intent open = shadowOf(mHolder.get()).getNextStartedActivity();
        PhoneholderRelationParkinglockActivity relation =
                Robolectric.buildActivity(PhoneholderRelationParkinglockActivity.class, open).setup().get();
        ListView mine = relation.findViewById(R.id.listview);
        // Rows are made straight from the adapter with no convert view. Row 0 is the signed-in
        // driver's only lock.
        View row = mine.getAdapter().getView(0, null, mine);
        assertEquals("我的车位锁", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // Ticking the row's checkbox links this lock to the holder.
        row.findViewById(R.id.relationCheckbox).performClick();
        Harness.settle();

        // getJSONObject(0) throws if no relation was stored, which fails the test through the
        // throws clause. Both addresses are compared without colons.
        JSONObject link = Backend.start().records("relations").getJSONObject(0);
        assertEquals("AABBCCDDEE11", link.getString("phoneholdermac"));
        assertEquals("AABBCCDDEE03", link.getString("parkinglockmac"));
        // Pause and resume make the holder screen rebuild its list, so row 0 is now the linked
        // lock rather than the add row.
        mHolder.pause().resume();
        row = locks.getAdapter().getView(0, null, locks);
        assertEquals("我的车位锁", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("100003", ((TextView) row.findViewById(R.id.macTextView)).getText().toString());
    }

    @Test
    public void addsAnSosContact() throws Exception {
        // The handler is called directly with a null view, so it must not rely on its argument.
        mHolder.get().onSOSClick(null);
        Intent open = shadowOf(mHolder.get()).getNextStartedActivity();
        PhoneholderSOSListActivity sos = Robolectric.buildActivity(PhoneholderSOSListActivity.class, open).setup().get();
        Harness.settle();
        // The right header button opens the dialog for a new contact, which is then the latest
        // alert dialog.
        sos.findViewById(R.id.rightRelativeLayout).performClick();
        Harness.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("张三");
        ((EditText) dialog.findViewById(R.id.carEdit)).setText("粤B12345");
        ((EditText) dialog.findViewById(R.id.frindnameEdit)).setText("李四");
        ((EditText) dialog.findViewById(R.id.frindphoneEdit)).setText("13900000009");
        // Confirm sends all four fields. Only the friend's phone is checked on the server, and
        // only the friend's name and phone in the list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();

        assertEquals("13900000009", Backend.start().records("sos").getJSONObject(0).getString("contact"));
        ListView list = sos.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("李四", ((TextView) row.findViewById(R.id.friendNameTextView)).getText().toString());
        assertEquals("13900000009", ((TextView) row.findViewById(R.id.friendPhoneTextView)).getText().toString());
    }

    @Test
    public void compassSavesWhereTheCarIs() {
        // Only the toast is checked: its text is the address that the location used in the test
        // resolves to.
        mHolder.get().onCompassClick(null);
        Harness.settle();
        assertEquals("广东省深圳市宝安区西乡街道", ShadowToast.getTextOfLatestToast());
    }
}
