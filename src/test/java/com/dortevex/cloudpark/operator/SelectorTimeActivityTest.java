/*
 * Checks that SelectorTimeActivity returns a chosen month. The test ticks the month option, sets
 * the year picker to last year and the month picker to 3, then clicks the confirm area. The result
 * must be RESULT_OK with TIME_RESULT as year-dash-two-digit-month and TIME_TYPE matching
 * TimeType.MONTH.
 */
package com.dortevex.cloudpark.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.dortevex.cloudpark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SelectorTimeActivityTest {

    @Test
    public void pickedMonthIsReturnedWithItsType() {
        // TotalOperatorActivity and the other four: startActivityForResult(new Intent(this, SelectorTimeActivity.class), REQUEST_GET_DAY)
        SelectorTimeActivity activity = Robolectric.buildActivity(SelectorTimeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectorTimeActivity.class)).setup().get();
        // Last year is used so the value stays within the picker's range; NumberPicker.setValue
        // clamps a value outside its range.
        int lastYear = Calendar.getInstance().get(Calendar.YEAR) - 1;

        ((RadioButton) activity.findViewById(R.id.monthRadioButton)).setChecked(true);
        ((NumberPicker) activity.findViewById(R.id.yearNumberPicker)).setValue(lastYear);
        ((NumberPicker) activity.findViewById(R.id.monthNumberPicker)).setValue(3);
        // Robolectric records the result set by the activity; the asserts below read it without a
        // caller activity.
        activity.findViewById(R.id.rightRelativeLayout).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // Month 3 must come back zero-padded, as year followed by "-03".
        assertEquals(lastYear + "-03", result.getStringExtra(SelectorTimeActivity.TIME_RESULT));
        // The comparison ignores case, so TIME_TYPE only has to match MONTH's letters.
        assertTrue(result.getStringExtra(SelectorTimeActivity.TIME_TYPE).equalsIgnoreCase(TimeType.MONTH));
    }
}
