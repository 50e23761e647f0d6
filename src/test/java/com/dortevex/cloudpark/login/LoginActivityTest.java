package com.dortevex.cloudpark.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.activity.OperatorMainActivity;
import com.dortevex.cloudpark.host.Harness;
import com.dortevex.life.user.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign in with phone and password: a wrong password is refused with the server's message; the
 * right one stores the account and opens the main screen of the account's role.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        Harness.start();
    }

    /**
     * Each call builds a fresh screen; settling after the click lets the sign-in request come back
     * before the caller asserts.
     */
    private LoginActivity signIn(String phone, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.phoneEditText)).setText(phone);
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        Harness.settle();
        return activity;
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensTheRolesMainScreen() {
        // A wrong password must leave the server's message as a toast and start no screen.
        LoginActivity refused = signIn("13800000003", "654321");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(refused).getNextStartedActivity());

        LoginActivity activity = signIn("13800000003", "123456");
        assertEquals(OperatorMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        User user = User.get(activity);
        assertEquals("10003", user.getUserId());
        assertEquals("123456", user.getPassword());
        assertEquals("operator", user.getUsertype());
        // The stored certificate must have more than five minutes left, read by the rule
        // LoginApiTest checks.
        assertTrue(LoginApi.getTimeLong(activity, System.currentTimeMillis()) > 5);
    }
}
