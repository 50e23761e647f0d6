/*
 * Tests the path from the main screen to the holder list. The main screen is built and allowed to
 * settle, then its holder tile's click yields the intent that builds the list. One test checks the
 * row's name and owner text. It checks that a tap asks for the holder screen with the holder's
 * address. It also checks that deleting through the confirm dialog empties the list and clears the
 * holder's master on the server.
 */
package com.dortevex.cloudpark.phoneholder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manage my phone holders: the main screen syncs the holders bound to the driver on the
 * server, the holder list shows them, and deleting one unbinds it on the server and drops the row.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneholderListActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    @Test
    public void listsMyHolderAndDeletesIt() throws Exception {
        NormalMainActivity main = Robolectric.buildActivity(NormalMainActivity.class).setup().get();
        // Settling here lets the main screen's holder sync run before the list is opened, so the
        // list has a row to show.
        Harness.settle();
        main.findViewById(R.id.phoneHolderRelativeLayout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        PhoneholderListActivity activity = Robolectric.buildActivity(PhoneholderListActivity.class, open).setup().get();

        ListView list = activity.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("我的魔夹", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(activity.getString(R.string.phoneholder_list_has_owner_user),
                ((TextView) row.findViewById(R.id.ownerTextView)).getText().toString());

        // The click only records an intent and no screen is started, so the same row view is still
        // used for the delete below.
        list.performItemClick(row, 0, 0);
        Intent holder = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhoneholderActivity.class.getName(), holder.getComponent().getClassName());
        assertEquals("AA:BB:CC:DD:EE:11", holder.getStringExtra("com.dortevex.EXTRA_JID"));

        // The delete button lives in that row view, and the positive button of the latest alert
        // confirms the delete.
        row.findViewById(R.id.deleteRelativeLayout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();

        assertEquals(0, list.getAdapter().getCount());
        JSONArray devices = Backend.start().records("devices");
        // master stays null if no device has that address, so the final assert fails rather than
        // passing by accident. A found holder must have an empty master string.
        String master = null;
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("mac").equals("AA:BB:CC:DD:EE:11")) {
                master = devices.getJSONObject(i).getString("master");
            }
        }
        assertEquals("", master);
    }
}
