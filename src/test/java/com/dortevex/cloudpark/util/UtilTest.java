/*
 * Feeds the login screen one bad value at a time and checks which error toast comes back. The
 * first round pairs a 10-digit phone with a valid password, so only the phone rule can fail. The
 * second pairs a valid phone with a 5-character password, so only the password rule can fail.
 */
package com.dortevex.cloudpark.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.dortevex.cloudpark.R;
import com.dortevex.cloudpark.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J: sign in with phone and password. The login screen checks the account (an 11-digit mobile
 * number) and the password (6 to 16 letters or digits) before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void loginRejectsBadPhoneAndBadPassword() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phoneEditText);
        EditText password = activity.findViewById(R.id.passwordEditText);

        phone.setText("1380013800");
        password.setText("abc123");
        activity.findViewById(R.id.loginButton).performClick();
        // Idling the main looper lets the toast post before it is read, so the assertion sees the
        // result of this click.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_username_error), ShadowToast.getTextOfLatestToast());

        phone.setText("13800138000");
        password.setText("abc12");
        activity.findViewById(R.id.loginButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_password_error), ShadowToast.getTextOfLatestToast());
    }
}
