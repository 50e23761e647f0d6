/*
 * Checks the typed-code path of the scanner: with show_edit set, text entered in the code field
 * and confirmed comes back to the caller as a RESULT_OK intent whose result extra is that text.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.dortevex.cloudpark.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanQRActivityTest {

    @Test
    public void typedCodeIsReturnedAsResult() {
        // PressureActivity.scanQR(): show_edit = true, startActivityForResult(intent, 880)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanQRActivity.class);
        intent.putExtra("show_edit", true);
        // setup() runs create through resume, so the code field and button exist before the text
        // is typed.
        ScanQRActivity activity = Robolectric.buildActivity(ScanQRActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.codeEditText)).setText("A1B2C3D4E5F6");
        activity.findViewById(R.id.confirmButton).performClick();

        // The shadow reads what setResult stored, so no calling activity is needed to see the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("A1B2C3D4E5F6", shadowOf(activity).getResultIntent().getStringExtra("result"));
    }
}
