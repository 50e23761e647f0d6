/*
 * Checks LoginApi.getTimeLong on certificates built here as HS256 tokens with a chosen key and
 * expiry, stored through User before each read.
 */
package com.dortevex.cloudpark.login;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dortevex.life.user.User;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The sign-in expiry rule: minutes left on the stored certificate, 0 when it can't be trusted. */
@RunWith(RobolectricTestRunner.class)
public class LoginApiTest {

    private static String token(byte[] key, long expiresAt) {
        return Jwts.builder().setSubject("1").setExpiration(new Date(expiresAt))
                .signWith(SignatureAlgorithm.HS256, key).compact();
    }

    @Test
    public void certificateMinutesAreReadOnlyFromATrustedUnexpiredToken() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        byte[] appKey = new byte[]{0, 0, 0, 0, 0, 0};

        // The extra 30 seconds absorbs the expiry being cut to whole seconds: 30 min 30 s ahead,
        // less at most one second, still reads as 30.
        User.get(context).setCertificate(token(appKey, now + 30 * 60_000L + 30_000L)); // exp keeps whole seconds
        assertEquals(30, LoginApi.getTimeLong(context, now));

        // One minute past expiry gives 0.
        User.get(context).setCertificate(token(appKey, now - 60_000L));
        assertEquals(0, LoginApi.getTimeLong(context, now));

        // Unexpired but signed with another key, the token still gives 0.
        User.get(context).setCertificate(token(new byte[]{1, 2, 3, 4, 5, 6}, now + 30 * 60_000L));
        assertEquals(0, LoginApi.getTimeLong(context, now));
    }
}
