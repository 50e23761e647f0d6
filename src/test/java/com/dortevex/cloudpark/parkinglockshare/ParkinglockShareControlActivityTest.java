/*
 * Exercises a lock that its driver shared with the investor. setUp records the share on the
 * backend before the investor signs in. sharedLock walks the real route from the lock list to the
 * shared-with-me list to a row tap, and returns the intent that tap started. One test connects to
 * the lock as a share and lowers it. The other leaves the control screen both before and after the
 * server answers, and requires that no Bluetooth LE scan callback stays registered.
 */
package com.dortevex.cloudpark.parkinglockshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.parkinglock.ParkinglockListActivity;
import com.dortevex.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Collections;

/**
 * Use a lock shared with me: the driver has shared his lock with the investor, who finds it
 * under "shared with me", connects to it as a share and lowers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockShareControlActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:03";

    @Before
    public void setUp() throws Exception {
        Harness.start();
        // The share must exist before sign-in so the investor's shared list already contains it.
        // Here userid is the owner, shareUserId the guest, and status 1 an enabled share.
        Harness.call("addParkinglockShare", "mac", "AABBCCDDEE03", "userid", "10001", "shareUserId", "10002",
                "name", "李四", "status", "1"); // the driver's share
        Harness.signInOnMainScreen("13800000002");
    }

    /** How the list of locks shared with me opens the lock's control screen. */
    private static Intent sharedLock() {
        // Listing the locks first is what makes the shared-with-me button and its list available.
        ParkinglockListActivity locks = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        locks.findViewById(R.id.myShareButton).performClick();
        ParkinglockMyShareListActivity shared = Robolectric.buildActivity(ParkinglockMyShareListActivity.class,
                shadowOf(locks).getNextStartedActivity()).setup().get();
        Harness.settle();
        ListView list = (ListView) shared.findViewById(R.id.listview);
        // The shared row shows the lock's number rather than its address.
        assertEquals("100003", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.macTextView)).getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Harness.settle();

        // Returns the control screen's intent without building it, so each test decides when and
        // how the screen is created.
        return shadowOf(shared).getNextStartedActivity();
    }

    @Test
    public void connectsAsAShareAndLowers() {
        ActivityController<ParkinglockShareControlActivity> screen = Robolectric.buildActivity(
                ParkinglockShareControlActivity.class, sharedLock()).setup();
        ParkinglockShareControlActivity control = screen.get();
        Harness.settle();
        // Before the link comes up the battery is the server's 90%. After three simulated seconds
        // the connected dialog appears, and the lock's own 85% replaces it.
        assertEquals("90%", ((TextView) control.findViewById(R.id.batteryTextView)).getText().toString()); // the server's
        Harness.pass(Duration.ofSeconds(3));
        assertEquals("车位锁已连接，可以进行控制", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("我的车位锁", ((TextView) control.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("85%", ((TextView) control.findViewById(R.id.batteryTextView)).getText().toString()); // the lock's
        control.findViewById(R.id.downButton).performClick();
        Harness.pass(Duration.ofMillis(500));
        assertEquals("false", SimulatedDevices.getState(MAC, "lock"));
        assertEquals(null, SimulatedDevices.getState(MAC, "owner")); // a share never owns the lock
        screen.pause().stop().destroy(); // gives the lock back to the app
    }

    @Test
    public void leavingEndsTheSearchForTheLock() {
        Intent open = sharedLock();
        // Holding the backend's monitor keeps its reply back while the screen is built and left,
        // so the screen is destroyed before the server answers.
        synchronized (Backend.start()) { // the server answers only after the screen is left
            back(Robolectric.buildActivity(ParkinglockShareControlActivity.class, open).setup());
        }
        // Lets the held-back reply arrive after the screen is gone.
        Harness.pass(Duration.ofSeconds(1));
        // An empty callback set shows that the late reply did not start a search on a screen
        // already left.
        assertEquals(Collections.emptySet(), shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());

        // Second case: the same intent opens a new screen, and this time the server answers first,
        // so a scan is running when back is pressed.
        ActivityController<ParkinglockShareControlActivity> screen = Robolectric.buildActivity(
                ParkinglockShareControlActivity.class, open).setup();
        Harness.settle(); // the server answered: the screen searches for the lock
        back(screen);
        assertEquals(Collections.emptySet(), shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks());
    }

    /**
     * Sends a back key press first so the screen's own back handling runs as for a user, then
     * walks the normal pause, stop, destroy order.
     */
    private static void back(ActivityController<ParkinglockShareControlActivity> screen) {
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
    }
}
