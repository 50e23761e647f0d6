package com.dortevex.cloudpark.parkinglockshare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.OperatorMainActivity;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * J34 Use a lock shared with me: the driver has shared his lock with the investor, who finds it
 * under "shared with me", connects to it as a share and lowers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkinglockShareControlActivityTest {

    private static final String MAC = "AA:BB:CC:DD:EE:03";

    @Before
    public void setUp() throws Exception {
        SimulatedDevices.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Harness.start();
        FormBody share = new FormBody.Builder().add("mac", "AABBCCDDEE03").add("userid", "10001")
                .add("shareUserId", "10002").add("name", "李四").add("status", "1").build();
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + Backend.PORT + "/addParkinglockShare")
                .post(share).build()).execute().close(); // the driver's share (J33)
        Harness.signIn("13800000002");
        Robolectric.buildActivity(OperatorMainActivity.class).setup(); // binds the Bluetooth services
        Harness.settle();
    }

    @Test
    public void connectsAsAShareAndLowers() {
        ParkinglockListActivity locks = Robolectric.buildActivity(ParkinglockListActivity.class).setup().get();
        Harness.settle();
        locks.findViewById(R.id.myShareButton).performClick();
        ParkinglockMyShareListActivity shared = Robolectric.buildActivity(ParkinglockMyShareListActivity.class,
                shadowOf(locks).getNextStartedActivity()).setup().get();
        Harness.settle();
        ListView list = (ListView) shared.findViewById(R.id.listview);
        assertEquals("100003", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.macTextView)).getText().toString());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Harness.settle();

        ActivityController<ParkinglockShareControlActivity> screen = Robolectric.buildActivity(
                ParkinglockShareControlActivity.class, shadowOf(shared).getNextStartedActivity()).setup();
        ParkinglockShareControlActivity control = screen.get();
        Harness.settle();
        assertEquals("90%", ((TextView) control.findViewById(R.id.batteryTextView)).getText().toString()); // the server's
        for (int t = 0; t < 30; t++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Harness.settle();
        }
        assertEquals("车位锁已连接，可以进行控制", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("我的车位锁", ((TextView) control.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("85%", ((TextView) control.findViewById(R.id.batteryTextView)).getText().toString()); // the lock's
        control.findViewById(R.id.downButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Harness.settle();
        assertEquals("false", SimulatedDevices.getState(MAC, "lock"));
        assertEquals(null, SimulatedDevices.getState(MAC, "owner")); // a share never owns the lock
        screen.pause().stop().destroy(); // gives the lock back to the app
    }
}
