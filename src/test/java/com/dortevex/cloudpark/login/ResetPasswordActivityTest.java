/*
 * Resets the password of a driver who is already signed in as 13800000001. The code requested from
 * the stub Backend is typed with a repeated new password and confirmed. The test then checks three
 * things. The server's first user record holds the new password, the User stored for the app has
 * no saved password, and LoginActivity was started.
 */
package com.dortevex.cloudpark.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.life.user.User;
import com.dortevex.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Reset a forgotten password: the SMS code confirms the number, the server stores the new
 * password, the saved password is dropped and the login screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    /**
     * The id must name an EditText in the activity's layout, or the cast throws.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void theCodeLetsANewPasswordBeSet() throws Exception {
        Harness.start();
        Harness.signIn("13800000001");
        ResetPasswordActivity activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(activity, R.id.phoneEditText, "13800000001");
        activity.findViewById(R.id.getVerificationTextView).performClick();
        Harness.settle();
        JSONArray codes = Backend.start().records("codes");
        // The code is read from the first "codes" record, so this must be the only code request
        // since Harness.start().
        type(activity, R.id.verificationEditText, codes.getJSONObject(0).getString("verifycode"));
        type(activity, R.id.passwordEditText, "new123");
        type(activity, R.id.passwordAgainEditText, "new123");
        activity.findViewById(R.id.confirmButton).performClick();
        Harness.settle();
        // Advancing the main looper's clock by one second runs anything posted with a delay of up
        // to a second, so a delayed start of the login screen is still seen below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Record 0 is taken to be the user 13800000001, by the order of the seeded users.
        assertEquals("new123", Backend.start().records("users").getJSONObject(0).getString("password"));
        assertNull(User.get(activity).getPassword());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
