/*
 * Starts the splash screen with different stored user state and checks which screen it opens next.
 * A first start goes to the welcome pages, and a seen tour without a sign-in goes to login. A
 * signed-in account goes to its role's main screen, and an expired certificate is renewed on the
 * way there. Each test prepares state through User or Harness before calling launch, which builds
 * the splash, lets pending work settle and reads the class name of the next started activity.
 */
package com.dortevex.cloudpark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dortevex.cloudpark.host.Harness;
import com.dortevex.cloudpark.login.LoginActivity;
import com.dortevex.life.user.User;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Launch: the splash routes by what is stored, as the app starts it from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Fetched in setUp after Harness.start, so every test reads and writes the stored state
     * through this one handle.
     */
    private User user;

    @Before
    public void setUp() {
        Harness.start();
        user = User.get(RuntimeEnvironment.getApplication());
    }

    private String launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Settling first matters when the splash routes only after asynchronous work, such as
        // renewing a certificate; otherwise there could be no started activity to read yet.
        Harness.settle();
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartShowsTheWelcomePages() {
        assertEquals(WelcomeActivity.class.getName(), launch());
    }

    @Test
    public void withoutCredentialsTheLoginScreenOpens() {
        user.setIsWelcome(true);
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test
    public void aValidCertificateOpensTheMainScreenOfTheUsersRole() {
        Harness.signIn("13800000001");
        assertEquals(NormalMainActivity.class.getName(), launch());
        // Each launch builds a new splash, so the second sign-in's role decides the second result.
        Harness.signIn("13800000003");
        assertEquals(OperatorMainActivity.class.getName(), launch());
    }

    @Test
    public void anExpiredCertificateIsRenewedWithTheSavedPassword() {
        Harness.signIn("13800000001");
        String expired = Jwts.builder().setSubject("10001").setExpiration(new Date(System.currentTimeMillis() - 60_000L))
                .signWith(SignatureAlgorithm.HS256, new byte[]{0, 0, 0, 0, 0, 0}).compact();
        user.setCertificate(expired);
        assertEquals(NormalMainActivity.class.getName(), launch());
        // Proves the launch replaced the stored token rather than only routing past it.
        assertNotEquals(expired, user.getCertificate());
    }
}
