/*
 * Tests the tire-monitoring car list against the stub server and the phone's content provider.
 * Setup signs in the first driver, who has one car on the server. One test adds a car through
 * AddCarActivity and deletes it again, checking both the list and the server. The other test signs
 * in a second user who has no cars. It checks that the first driver's car and tyre rows are still
 * in the provider after the second user's list loads.
 */
package com.dortevex.cloudpark.pressure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Manage cars for tire monitoring: the cars kept on the server are listed, a car added by its
 * plate is stored on the server and listed, and a deleted car goes from both. Another user with no
 * cars on the same phone leaves the driver's cars there.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureCarListActivityTest {

    @Before
    public void setUp() {
        Harness.start();
        Harness.signIn("13800000001");
    }

    @Test
    public void addsAndDeletesACar() throws Exception {
        ActivityController<PressureCarListActivity> controller = Robolectric.buildActivity(PressureCarListActivity.class).setup();
        Harness.settle();
        ListView list = controller.get().findViewById(R.id.listview);
        // Once the load settles, the driver's one server car is listed at row 0.
        assertEquals("粤B12345", plate(list, 0));

        controller.get().findViewById(R.id.rightRelativeLayout).performClick();
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        AddCarActivity add = Robolectric.buildActivity(AddCarActivity.class, open).setup().get();
        ((EditText) add.findViewById(R.id.carIdEditText)).setText("粤B67890");
        add.findViewById(R.id.addButton).performClick();
        Harness.settle();
        // The car was added on another activity, so the list is refreshed by pausing and resuming,
        // and then settled again for the reload.
        controller.pause().resume();
        Harness.settle();
        assertEquals(2, list.getAdapter().getCount());
        // The new plate is read at record index 1, after the car already on the server.
        assertEquals("粤B67890", Backend.start().records("pressuresuits").getJSONObject(1).getString("platenumber"));

        // This test doesn't fix the order of the two rows, so the new car's row is found by its
        // plate: 0 if row 0 shows 粤B67890, else 1.
        int added = plate(list, 0).equals("粤B67890") ? 0 : 1;
        list.getAdapter().getView(added, null, list).findViewById(R.id.deleteRelativeLayout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.settle();
        // After the confirm, the list and the server both keep just the original car.
        assertEquals(1, list.getAdapter().getCount());
        JSONArray cars = Backend.start().records("pressuresuits");
        assertEquals(1, cars.length());
        assertEquals("粤B12345", cars.getJSONObject(0).getString("platenumber"));
    }

    @Test
    public void aUserWithoutCarsKeepsAnotherUsersCarsOnThePhone() {
        Robolectric.buildActivity(PressureCarListActivity.class).setup(); // the driver's car is stored on the phone
        Harness.settle();
        // The second sign-in leaves the first driver's rows in the provider, and the next list
        // load runs for a user whose server list is empty.
        Harness.signIn("13800000002"); // has no cars on the server
        Robolectric.buildActivity(PressureCarListActivity.class).setup();
        Harness.settle();

        // The query filters rows by add_user, using the first driver's phone. A count of 1 in each
        // table shows that the second user's load removed none of them. try-with-resources closes
        // each cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CarMetaData.CONTENT_URI, null,
                "add_user=?", new String[]{"13800000001"}, null)) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(PressureMetaData.CONTENT_URI, null,
                "add_user=?", new String[]{"13800000001"}, null)) {
            assertEquals(1, c.getCount()); // his left front tyre
        }
    }

    /**
     * Builds a fresh row view for the position and reads its plate, so it works whether or not the
     * row is laid out on screen.
     */
    private static String plate(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.carIdTextView)).getText().toString();
    }
}
