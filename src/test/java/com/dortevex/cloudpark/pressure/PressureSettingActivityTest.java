/*
 * Tests linking a holder to a car from the pressure settings and passing the car's limits to it.
 * Setup signs in on the main screen, which connects the holder, builds the car list to sync the
 * car, and passes eight simulated seconds. The test links the holder through the relation picker
 * and checks the server record and the holder's simulated state. It then drags the
 * maximum-pressure seek bar and checks that the new limit reaches both the label and the holder.
 */
package com.dortevex.cloudpark.pressure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Set alarm limits and link holders to a car: the connected holder linked to the car is stored
 * on the server and told the car's sensors and limits; a limit changed later reaches it too.
 */
@RunWith(RobolectricTestRunner.class)
public class PressureSettingActivityTest {
    private static final String HOLDER = "AA:BB:CC:DD:EE:11";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001"); // connects the holder
        Robolectric.buildActivity(PressureCarListActivity.class).setup(); // syncs the car
        Harness.pass(Duration.ofSeconds(8));
    }

    @Test
    public void linksTheHolderAndSendsItTheLimits() throws Exception {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PressureSettingActivity.class);
        // The car is chosen by its plate, passed in the car id extra.
        it.putExtra("com.dortevex.EXTRA_CAR_ID", "粤B12345");
        PressureSettingActivity settings = Robolectric.buildActivity(PressureSettingActivity.class, it).setup().get();
        settings.findViewById(R.id.phoneholderRelativeLayout).performClick();
        PressureRelationCarActivity relation = Robolectric.buildActivity(PressureRelationCarActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView holders = relation.findViewById(R.id.listview);
        View row = holders.getAdapter().getView(0, null, holders);
        assertEquals("我的魔夹", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        // Ticking the holder row links it. The two seconds that follow let the server write and
        // the writes to the holder complete.
        row.findViewById(R.id.relationCheckbox).performClick();
        Harness.pass(Duration.ofSeconds(2));
        assertEquals("AABBCCDDEE11", Backend.start().records("pressuresuits").getJSONObject(0).getString("phoneholdermac"));
        // On the holder, ty1 holds the car's sensor address with colons dropped, and tmaxval holds
        // the maximum limit, 3.3 before any drag.
        assertEquals("AABBCCDDEE21", SimulatedDevices.getState(HOLDER, "ty1"));
        assertEquals("3.3", SimulatedDevices.getState(HOLDER, "tmaxval"));

        SeekBar max = settings.findViewById(R.id.pressureMaxSeekBar);
        // The drag goes from the bar's middle to its last pixel. After it, the label and the
        // holder both read 5.0.
        drag(max, max.getWidth() / 2f, max.getWidth() - 1);
        Harness.pass(Duration.ofSeconds(1));
        assertEquals("5.0", ((TextView) settings.findViewById(R.id.maxPressureTextView)).getText().toString());
        assertEquals("5.0", SimulatedDevices.getState(HOLDER, "tmaxval"));
    }

    /**
     * Sends down, move and up events 50 ms apart at the view's vertical middle, all sharing one
     * down time so they form one gesture. Positions are in the view's own coordinates, so a view
     * with zero width or height gets no real drag.
     */
    private static void drag(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
