package com.dortevex.life.util;

import android.app.Application;

import com.dortevex.cloudpark.R;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain-text mail over SMTP, signed in as the given account. The SMTP host is the string
 * resource R.string.mail_smtp_host (a setting), port 25.
 */
public class MailSender {
    private final String mUser;
    private final String mPassword;

    public MailSender(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    /**
     * @param recipients one address or several separated by commas
     */
    public void sendMail(String subject, String body, String sender, String recipients)
            throws MessagingException {
        Properties props = new Properties();
        props.setProperty("mail.transport.protocol", "smtp");
        props.setProperty("mail.smtp.host", getSmtpHost());
        props.setProperty("mail.smtp.auth", "true");
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mUser, mPassword);
            }
        });
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(sender));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport.send(message);
    }

    /**
     * Read from the running application's resources. The callers build a MailSender without a
     * Context (a crash handler and exception reports), so the application is taken from the
     * process's ActivityThread.
     */
    private static String getSmtpHost() throws MessagingException {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app.getString(R.string.mail_smtp_host);
        } catch (Exception e) {
            throw new MessagingException("no SMTP host setting", e);
        }
    }
}
