/*
 * Drives the SMS-code sign-in screen end to end: it asks the backend for a code, reads the code
 * the backend stored in place of an SMS, types it in, and checks that the driver account is stored
 * and the normal main screen opens.
 */
package com.dortevex.cloudpark.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.NormalMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.life.user.User;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in with an SMS code: for a registered number the code request is repeated with aim "1"
 * after the server's 204; the code sent by SMS signs the driver in to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginOnCodeActivityTest {

    @Test
    public void theSmsCodeSignsTheDriverIn() throws Exception {
        Harness.start();
        LoginOnCodeActivity activity = Robolectric.buildActivity(LoginOnCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText("13800000001");
        // Settling after the click lets the code request, and its repeat, finish before the toast
        // is read.
        activity.findViewById(R.id.getVerificationTextView).performClick();
        Harness.settle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());

        // Exactly one code record, with aim 1, shows that the code entered next comes from the
        // repeated request.
        JSONArray codes = Backend.start().records("codes");
        assertEquals(1, codes.length());
        assertEquals("1", codes.getJSONObject(0).getString("aim"));
        ((EditText) activity.findViewById(R.id.verificationEditText)).setText(codes.getJSONObject(0).getString("verifycode"));
        activity.findViewById(R.id.loginButton).performClick();
        Harness.settle();

        // The number 13800000001 is the seeded driver: user id 10001, type normal.
        assertEquals(NormalMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("10001", User.get(activity).getUserId());
        assertEquals("normal", User.get(activity).getUsertype());
    }
}
