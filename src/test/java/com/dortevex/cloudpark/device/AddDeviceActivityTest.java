/*
 * Runs the bind-a-lock flow end to end. The lock list's add button starts AddDeviceActivity, which
 * gets the lock's MAC without colons and its password. The test then pumps the main looper and
 * backend until the screen finishes. It checks the simulated lock's owner state, the backend's
 * device record and the list after it resumes. The list is paused while the add screen runs and
 * resumed afterwards, so it comes back as it would when the user returns.
 */
package com.dortevex.cloudpark.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.stub.backend.Backend;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Bind a parking lock over Bluetooth: from the lock list's add button the driver enters the
 * unbound lock's MAC and password; the screen's handshake makes him the lock's owner, the server
 * binds it to him and the list shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    /**
     * The colon form that SimulatedDevices is queried with; the edit field is given the same
     * address without colons.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:04";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001");
    }

    @Test
    public void addsTheUnboundLock() throws Exception {
        ActivityController<ParkinglockListActivity> list = Robolectric.buildActivity(ParkinglockListActivity.class).setup();
        Harness.settle();
        list.get().findViewById(R.id.rightRelativeLayout).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Pausing the list stands for it going to the background, so the resume further down
        // replays the return to it.
        list.pause();
        ActivityController<AddDeviceActivity> screen = Robolectric.buildActivity(AddDeviceActivity.class, intent).setup();
        AddDeviceActivity add = screen.get();
        ((EditText) add.findViewById(R.id.macEditText)).setText("AABBCCDDEE04");
        ((EditText) add.findViewById(R.id.passwordEditText)).setText("445566");
        add.findViewById(R.id.addButton).performClick();
        // Up to 60 rounds of 100 ms, six seconds of looper time, for the handshake; the loop stops
        // as soon as the screen finishes.
        for (int i = 0; i < 60 && !add.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Harness.settle();
        }

        assertTrue(add.isFinishing());
        // Drives the screen to destroyed before checking, so whatever it does on teardown has run.
        screen.pause().stop().destroy();
        assertEquals("13800000001", SimulatedDevices.getState(MAC, "owner"));
        // The record at index 3 must be the lock bound here, now owned by user 10001 and named
        // after its MAC.
        JSONObject lock = Backend.start().records("devices").getJSONObject(3);
        assertEquals("10001", lock.getString("master"));
        assertEquals("车位锁EE04", lock.getString("nickname"));
        list.resume();
        Harness.settle();
        ListView rows = ((PullToRefreshListView) list.get().findViewById(R.id.listview)).getRefreshableView();
        assertEquals(4, rows.getAdapter().getCount()); // header, two locks (the one online first), footer
        // Position 1, right after the header, holds the newly bound lock.
        TextView name = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.nameTextView);
        assertEquals("车位锁EE04", name.getText().toString());
    }
}
