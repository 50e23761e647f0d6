/*
 * Drives ServiceApi's password sign-in and certificate renewal against the Backend started for
 * each test. It checks the JSON replies and LoginApi's reading of the stored certificate's
 * remaining time. ServiceApi answers asynchronously, so each request's OkHttp callback puts either
 * the body text or the IOException on a BlockingQueue, and answer blocks on that queue. setUp must
 * start the backend and initialize ServiceApi before any request, and tearDown stops the backend.
 */
package com.dortevex.cloudpark.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortevex.cloudpark.login.LoginApi;
import com.dortevex.life.user.User;
import com.dortevex.stub.backend.Backend;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sign-in with password through ServiceApi against the stand-in backend, and the certificate's expiry. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceApiSignInTest {

    private Context context;

    @Before
    public void setUp() {
        Backend.start();
        context = RuntimeEnvironment.getApplication();
        // Done once per test, after the backend is up and before any ServiceApi request is made.
        ServiceApi.initialize(context);
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    /** Waits for the callback of one request and returns its JSON body. */
    private static JSONObject answer(BlockingQueue<Object> queue) throws Exception {
        // Waits at most ten seconds; on timeout poll returns null, so the test fails at the parse
        // below instead of waiting forever.
        Object answer = queue.poll(10, TimeUnit.SECONDS);
        // Failures arrive as the IOException that onFailure queued; rethrowing it makes the
        // network error the test's cause.
        if (answer instanceof Exception) {
            throw (Exception) answer;
        }
        return new JSONObject((String) answer);
    }

    private static Callback into(final BlockingQueue<Object> queue) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                queue.add(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reads the body to a string on the callback thread, so the queue carries plain
                // text for the waiting test thread to parse.
                queue.add(response.body().string());
            }
        };
    }

    /**
     * Builds the account and password map the sign-in call takes, then blocks until its single
     * reply arrives.
     */
    private static JSONObject signIn(String account, String password) throws Exception {
        Map<String, String> args = new HashMap<String, String>();
        args.put("account", account);
        args.put("password", password);
        BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
        ServiceApi.getCertificateOnPassword(args, into(queue));
        return answer(queue);
    }

    @Test
    public void goodPasswordGivesACertificateLoginApiAccepts() throws Exception {
        JSONObject json = signIn("13800000001", "123456");

        assertEquals(200, json.optInt("code"));
        assertEquals("10001", json.optJSONObject("user").optString("userid"));
        // LoginApi.getTimeLong reads the stored certificate, so the token must be saved first; a
        // result above 5 shows it is not expired.
        User.get(context).setCertificate(json.optString("token"));
        assertTrue(LoginApi.getTimeLong(context, System.currentTimeMillis()) > 5);
    }

    @Test
    public void wrongPasswordGivesTheRefusalTheLoginScreenShows() throws Exception {
        JSONObject json = signIn("13800000001", "654321");

        // Only a non-200 code is required; the exact refusal code is left open.
        assertNotEquals(200, json.optInt("code"));
        assertEquals("密码错误", json.optString("message"));
    }

    @Test
    public void expiredCertificateIsRenewed() throws Exception {
        String expired = Jwts.builder().setSubject("10001").setExpiration(new Date(System.currentTimeMillis() - 60000L))
                .signWith(SignatureAlgorithm.HS256, new byte[]{0, 0, 0, 0, 0, 0}).compact();
        User.get(context).setCertificate(expired);
        // An expiry one minute in the past makes getTimeLong return 0, which is the state renewal
        // starts from.
        assertEquals(0, LoginApi.getTimeLong(context, System.currentTimeMillis()));

        Map<String, String> args = new HashMap<String, String>();
        // Renewal takes the expired token itself as its only argument.
        args.put("token", expired);
        BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
        ServiceApi.upDataCertificate(args, into(queue));
        JSONObject json = answer(queue);

        assertEquals(200, json.optInt("code"));
        User.get(context).setCertificate(json.optString("token"));
        // The renewed token passes the same remaining-time check as a fresh sign-in.
        assertTrue(LoginApi.getTimeLong(context, System.currentTimeMillis()) > 5);
    }
}
