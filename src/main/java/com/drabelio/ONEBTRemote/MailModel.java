/*
 * Sends one plain-text mail over SMTP. The constructor fixes the login, the setters fill in the
 * message, and send() builds a session and message from those fields, then hands the message to
 * Transport. The setters come before send(), which reads every field as it stands; the length of
 * to sizes the recipient array.
 */
package com.drabelio.ONEBTRemote;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * One plain-text mail sent over SMTP, logged in as the sender. The server is the sender's
 * provider unless the mail.smtp.host and mail.smtp.port system properties name another.
 */
public class MailModel {

    private static final String DEFAULT_HOST = "smtp.example.com";
    private static final String DEFAULT_PORT = "587";

    private final String user;
    private final String password;
    private String[] to;
    private String from;
    private String subject;
    private String body;

    public MailModel(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void setTo(String[] to) { this.to = to; }

    public void setFrom(String from) { this.from = from; }

    public void setSubject(String subject) { this.subject = subject; }

    public void setBody(String body) { this.body = body; }

    public boolean send() throws Exception {
        Properties props = new Properties();
        // A mail.smtp.host system property, set on the command line or through System.setProperty,
        // wins over DEFAULT_HOST; the next line does the same for the port.
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", DEFAULT_HOST));
        props.put("mail.smtp.port", System.getProperty("mail.smtp.port", DEFAULT_PORT));
        // With auth on, the session asks the Authenticator below for credentials; starttls
        // upgrades the plain connection before logging in.
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Hands back the user and password captured by this model each time the server
                // asks for a login.
                return new PasswordAuthentication(user, password);
            }
        });

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // Each address in to becomes one TO recipient, in order; a malformed address throws from
        // InternetAddress, and send() passes that on.
        InternetAddress[] recipients = new InternetAddress[to.length];
        for (int i = 0; i < to.length; i++) {
            recipients[i] = new InternetAddress(to[i]);
        }
        message.setRecipients(Message.RecipientType.TO, recipients);
        message.setSubject(subject);
        message.setText(body);

        // Failures surface as exceptions, so send() returns true only after Transport.send has
        // finished without one; it has no path that returns false.
        Transport.send(message);
        return true;
    }
}
