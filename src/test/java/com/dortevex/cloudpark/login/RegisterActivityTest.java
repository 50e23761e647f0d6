/*
 * Drives the registration screen end to end. The test types a phone number and asks for an SMS
 * code. It reads the code back from the first record the stub Backend keeps under "codes" and
 * types it with a matching password pair. A register click with the agreement box unticked must
 * start nothing. Once the box is ticked, the same click must show "注册成功", start
 * RegisterResultActivity and store the password on the sixth user record. A freshly built result
 * screen's parking button must then start NormalMainActivity.
 */
package com.dortevex.cloudpark.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Register with an SMS code: nothing is sent until the agreement is ticked; then the confirmed
 * code creates the account, the result page opens, and "我要停车" signs the new driver in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * The view found under id is cast to EditText, so the id must name an EditText in the
     * activity's layout, or the cast or the setText call throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void aConfirmedCodeCreatesTheAccountAndItSignsIn() throws Exception {
        Harness.start();
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.phoneEditText, "13900000009");
        activity.findViewById(R.id.getVerificationTextView).performClick();
        Harness.settle();
        JSONArray codes = Backend.start().records("codes");
        // Only index 0 of "codes" is read, so this click must be the first code request made since
        // Harness.start().
        type(activity, R.id.verificationEditText, codes.getJSONObject(0).getString("verifycode"));
        type(activity, R.id.passwordEditText, "abc123");
        type(activity, R.id.passwordAgainEditText, "abc123");

        activity.findViewById(R.id.registerButton).performClick(); // agreement not ticked
        Harness.settle();
        // Robolectric returns null when no activity was started, so this proves that the unticked
        // agreement blocked registration.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // performClick toggles the check box, so exactly one click leaves it ticked.
        activity.findViewById(R.id.tipCheckBox).performClick();
        activity.findViewById(R.id.registerButton).performClick();
        Harness.settle();
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(RegisterResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Index 5 is the sixth user record; this holds only if the backend held five users before
        // registration.
        assertEquals("abc123", Backend.start().records("users").getJSONObject(5).getString("password"));

        // This screen is built with a default intent, not the one the register screen started.
        RegisterResultActivity result = Robolectric.buildActivity(RegisterResultActivity.class).setup().get();
        result.findViewById(R.id.toParkingButton).performClick();
        Harness.settle();
        assertEquals(NormalMainActivity.class.getName(),
                shadowOf(result).getNextStartedActivity().getComponent().getClassName());
    }
}
