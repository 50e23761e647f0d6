package com.dortevex.cloudpark.phoneholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ble.ble.SimulatedDevices;
import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.life.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/**
 * Configure a phone holder: the settings show what the connected holder reports, and a switch
 * or a mode tapped is set on the holder and shown as the holder confirms it; the map picker opens
 * on the map app in use, and confirming it takes the app it was turned to.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneholderSettingActivityTest {
    private static final String HOLDER = "AA:BB:CC:DD:EE:11";

    @Before
    public void setUp() {
        Harness.start();
        Harness.signInOnMainScreen("13800000001"); // connects the holder
        Harness.pass(Duration.ofSeconds(8));
    }

    @Test
    public void switchesAndModesAreSetOnTheHolder() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PhoneholderSettingActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", HOLDER);
        PhoneholderSettingActivity activity = Robolectric.buildActivity(PhoneholderSettingActivity.class, it).setup().get();
        Harness.pass(Duration.ofSeconds(1));
        CheckBox wireless = activity.findViewById(R.id.wirelessCheckBox);
        assertFalse(wireless.isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.electrifyCheckBox)).isChecked()); // tone on

        wireless.performClick();
        activity.findViewById(R.id.doorRelativeLayout).performClick();
        Harness.pass(Duration.ofSeconds(1));
        assertEquals("true", SimulatedDevices.getState(HOLDER, "charge"));
        assertEquals("10", SimulatedDevices.getState(HOLDER, "mode"));
        assertTrue(wireless.isChecked());
        assertEquals(0xffffffff, ((TextView) activity.findViewById(R.id.doorTextView)).getCurrentTextColor());
    }

    @Test
    public void theMapPickerOpensOnTheAppInUseAndTakesTheOneTurnedTo() {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), PhoneholderSettingActivity.class);
        it.putExtra("com.dortevex.EXTRA_JID", HOLDER);
        PhoneholderSettingActivity activity = Robolectric.buildActivity(PhoneholderSettingActivity.class, it).setup().get();
        TextView map = activity.findViewById(R.id.mapTextView);
        assertEquals("高德地图", map.getText().toString());
        activity.findViewById(R.id.mapRelativeLayout).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wheel = picker.findViewById(R.id.typePicker);
        assertEquals(1, wheel.getValue()); // 高德地图
        // a swipe to the first entry ends: the wheel takes it and tells the dialog
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, true));
        picker.findViewById(R.id.okTextView).performClick();
        assertEquals("百度地图", map.getText().toString());
        assertTrue(User.get(activity).isBaiDu());
    }
}
