/*
 * Sends feedback through FeedbackActivity to a GreenMail SMTP server on localhost and checks the
 * toast and the received mail. The server's port goes in the mail.smtp system properties before
 * the screen is used, and stopServer clears them and stops any server after each test. The send
 * finishes on another thread, so send polls for its toast while running the main looper.
 */
package com.drabelio.ONEBTRemote;

import android.widget.EditText;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

import standin.Amplifier;

import static com.drabelio.ONEBTRemote.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Feedback sent as one mail to a local SMTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    /**
     * Null in tests that start no server; stopServer checks for that.
     */
    private GreenMail smtp;

    private static void type(FeedbackActivity feedback, int id, String text) {
        ((EditText) feedback.findViewById(id)).setText(text);
    }

    /** Taps send and waits for the send thread's toast. */
    private static String send(FeedbackActivity feedback) throws InterruptedException {
        feedback.findViewById(R.id.feedbackSendButton).performClick();
        // Up to 500 polls of 20 ms, about ten seconds; each idles the main looper so a toast
        // posted from the send thread can show. Null comes back if none appears.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle(0);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static void useServer(int port) {
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", String.valueOf(port));
    }

    @After
    public void stopServer() {
        if (smtp != null) {
            smtp.stop();
        }
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
    }

    @Test
    public void feedbackReachesTheServerAsOneMail() throws Exception {
        // A free port avoids clashes between runs, and with authentication off the send needs no
        // credentials.
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        useServer(smtp.getSmtp().getPort());
        // The unit is switched on so AppFlow can reach settings through a real connection.
        new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01").switchOn();
        SettingsActivity settings = AppFlow.settings();
        settings.findViewById(R.id.feedbackBoxLayout).performClick();
        FeedbackActivity feedback = AppFlow.next(settings, FeedbackActivity.class).get();

        type(feedback, R.id.feedbackNameField, "Ann");
        type(feedback, R.id.feedbackEmailField, "ann@example.org");
        type(feedback, R.id.feedbackSuggestionField, "A louder volume button");
        assertEquals("Feedback has been sent.", send(feedback));

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(1, mails.length);
        assertEquals(feedback.getString(R.string.feedbackRecipient), mails[0].getAllRecipients()[0].toString());
        // Name, address, a blank line, then the suggestion; carriage returns are stripped because
        // SMTP lines end in CRLF.
        assertEquals("Ann\nann@example.org\n\nA louder volume button", GreenMailUtil.getBody(mails[0]).replace("\r", ""));
        // A successful send empties the suggestion field.
        assertEquals("", ((EditText) feedback.findViewById(R.id.feedbackSuggestionField)).getText().toString());
    }

    @Test
    public void anEmptySuggestionIsNotSent() throws Exception {
        // Built directly, with no unit or server, since the empty check stops the send before any
        // mail is tried.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

        feedback.findViewById(R.id.feedbackSendButton).performClick();
        assertEquals("Please enter a suggestion in the field.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoServerTheFeedbackIsNotSent() throws Exception {
        // A port with no server started on it, so the send fails.
        useServer(ServerSetupTest.SMTP.dynamicPort().getPort());
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // No toast yet, so the one send returns comes from this attempt.
        assertNull(ShadowToast.getTextOfLatestToast());

        type(feedback, R.id.feedbackSuggestionField, "More inputs");
        assertEquals("Feedback was not sent. Please try again", send(feedback));
    }
}
