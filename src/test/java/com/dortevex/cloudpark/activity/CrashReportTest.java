/*
 * Checks the crash handler installed during app start. The test calls the handler directly with an
 * exception and captures the mail it sends with a one-message SMTP listener on loopback port 25.
 * JavaMail then parses the message, and the test checks the recipient, the subject and the
 * stack-trace text. A SecurityManager turns the handler's System.exit into a latch count-down plus
 * an exception, so the JVM keeps running and the test can assert that the exit was attempted. The
 * listener runs on its own thread as a FutureTask whose result is the message body.
 */
package com.dortevex.cloudpark.activity;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dortevex.cloudpark.host.Harness;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crash report by e-mail: the handler that InitializeService sets mails an uncaught exception
 * to the debug account over SMTP (host from the settings, port 25), then ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test
    public void aCrashIsMailedAndTheAppEnds() throws Exception {
        Harness.start(); // the application starts InitializeService, which sets the handler
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        final CountDownLatch exit = new CountDownLatch(1);
        // Backlog 1 and loopback only; try-with-resources closes the socket even when an assertion
        // fails.
        try (ServerSocket smtp = new ServerSocket(25, 1, InetAddress.getLoopbackAddress())) {
            // A FutureTask lets get(10, SECONDS) both wait for the mail and rethrow anything
            // receive threw.
            FutureTask<String> received = new FutureTask<>(() -> receive(smtp));
            new Thread(received).start();
            // The empty checkPermission allows every other operation, so only exit is refused.
            System.setSecurityManager(new SecurityManager() { // keeps the JVM: the exit is seen, not done
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exit.countDown();
                    throw new SecurityException("exit " + status);
                }
            });
            Thread.setDefaultUncaughtExceptionHandler(null); // the refused exit is not a second crash
            // Called directly on the test thread rather than by throwing, so the test keeps
            // control afterwards.
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("车位锁状态异常"));

            // ISO_8859_1 maps each char back to exactly one byte, so the parser sees the same
            // bytes the client sent.
            MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(received.get(10, SECONDS).getBytes(ISO_8859_1)));
            assertEquals("appdebug@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("云停车:com.dortevex.cloudpark:1.0", mail.getSubject());
            assertTrue(((String) mail.getContent()).contains("java.lang.IllegalStateException: 车位锁状态异常"));
            assertTrue(exit.await(10, SECONDS));
        } finally {
            // Cleared in finally so later tests are not left with exits refused.
            System.setSecurityManager(null);
        }
    }

    /** A tiny SMTP server: takes one mail and returns its text. */
    private static String receive(ServerSocket server) throws Exception {
        // Accepts a single connection, which is enough for one mail.
        try (Socket socket = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            StringBuilder data = new StringBuilder();
            boolean inData = false;
            out.write("220 localhost\r\n".getBytes(ISO_8859_1));
            // Ends on QUIT or when the client closes the stream; 221 is sent in both cases.
            for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT"); ) {
                if (inData && !line.equals(".")) {
                    // Undoes SMTP dot-stuffing: a received "..x" is stored as ".x".
                    data.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                } else {
                    // A lone "." also lands here: it does not start with DATA, so inData turns
                    // false and the reply is 250, which ends the message.
                    inData = line.startsWith("DATA");
                    out.write((inData ? "354 go on\r\n" : "250 OK\r\n").getBytes(ISO_8859_1));
                }
            }
            out.write("221 bye\r\n".getBytes(ISO_8859_1));
            return data.toString();
        }
    }
}
