/*
 * Collects a feedback message with an optional name and email, and sends it as an email on a
 * background thread. Three text watchers copy each field's text into string fields as the user
 * types, and the send handler's worker thread reads those fields. The worker builds the message
 * body, sends it through MailModel and stores the outcome in feedbackSent. It then posts a
 * runnable through mUiHandler, so the toast and the button state change on the UI thread. The back
 * button, the system back key and a right swipe each close the screen.
 */
package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class FeedbackActivity extends Activity {

    protected RelativeLayout feedbackLayout;

    protected ImageButton feedbackSendButton;
    protected ImageButton feedbackBackButton;
    protected TextView feedbackActivityTitle;
    protected EditText feedbackSenderName;
    protected EditText feedbackSenderEmail;
    protected EditText feedbackSenderSuggestion;

    protected Typeface bold_font;
    protected Typeface light_font;
    protected Typeface regular_font;

    /**
     * Latest text of the name, email and suggestion fields, kept current by the watchers below.
     * Each is null until its field is first edited, which is why the worker checks for null as
     * well as empty.
     */
    protected String feedbackSuggestionName;
    protected String feedbackSuggestionEmail;
    protected String feedbackSuggestionString;

    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper. The
     * worker thread posts its result runnable here because views may only be touched on that
     * thread.
     */
    private Handler mUiHandler = new Handler();
    /**
     * Outcome of the last send; the worker writes it and the runnable the worker posts to
     * mUiHandler reads it.
     */
    private Boolean feedbackSent = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);

        light_font =  Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        bold_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        regular_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        feedbackActivityTitle = (TextView) findViewById(R.id.feedbackActivityTitle);
        feedbackSenderName = (EditText) findViewById(R.id.feedbackNameField);
        feedbackSenderEmail = (EditText) findViewById(R.id.feedbackEmailField);
        feedbackSenderSuggestion = (EditText) findViewById(R.id.feedbackSuggestionField);
        feedbackSendButton = (ImageButton) findViewById(R.id.feedbackSendButton);
        feedbackBackButton = (ImageButton) findViewById(R.id.feedbackBackButton);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedbackLayout);

        feedbackActivityTitle.setTypeface(regular_font);
        feedbackSenderName.setTypeface(light_font);
        feedbackSenderEmail.setTypeface(light_font);
        feedbackSenderSuggestion.setTypeface(light_font);

        // The worker never reads the EditTexts directly and relies on the strings these watchers
        // fill, so they are attached before any send can happen.
        feedbackSenderName.addTextChangedListener(nameTextWatcher);
        feedbackSenderEmail.addTextChangedListener(emailTextWatcher);
        feedbackSenderSuggestion.addTextChangedListener(suggestionTextWatcher);

        feedbackBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FeedbackActivity.this.finish();
                // Runs after finish() so the slide animation replaces the default closing
                // transition; onBackPressed uses the same pair.
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        });

        feedbackBackButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Tints the icon while it is pressed and clears the tint on release,
                        // giving press feedback for an image button.
                        feedbackBackButton.setColorFilter(Const.BUTTON_SHADED_WHITE_COLOUR);
                        break;
                    case MotionEvent.ACTION_UP:
                        feedbackBackButton.setColorFilter(null);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own handling still
                // runs and the click listener above fires.
                return false;
            }
        });

        feedbackSendButton.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
                // The button is disabled and tinted at once so a second tap cannot start another
                // send; every branch below re-enables it and clears the tint.
                feedbackSendButton.setEnabled(false);
                feedbackSendButton.setColorFilter(Const.BUTTON_SHADED_WHITE_COLOUR);
                // An empty suggestion field shows a prompt instead and no thread is started; text
                // made only of spaces is not empty and passes.
                if (!feedbackSenderSuggestion.getText().toString().equals("")) {
                    feedbackSendButton.setEnabled(false);
                    Thread sendEmailThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // A blank name or email gets placeholder text. The placeholder is
                            // written back to the shared field, so it stays there until that
                            // field's watcher next fires, for example when the fields are cleared
                            // after a successful send.
                            if (feedbackSuggestionName == null || feedbackSuggestionName.equals("")) {
                                feedbackSuggestionName = "Anonymous Sender";
                            }
                            if (feedbackSuggestionEmail == null || feedbackSuggestionEmail.equals("")) {
                                feedbackSuggestionEmail = "Anonymous Email";
                            }

                            // For the name Ann, an empty email and the suggestion Great app, the
                            // body is Ann, a newline, Anonymous Email, a blank line, then Great
                            // app.
                            String feedbackEmailBody = String.format("%s\n%s\n\n%s",feedbackSuggestionName,
                                            feedbackSuggestionEmail, feedbackSuggestionString);
                            // MailModel is built from two string resources, and the first of them
                            // is also used as the From address; the recipient list holds one
                            // address taken from resources.
                            MailModel m = new MailModel(getResources().getString(R.string.feedbackSender),
                                    getResources().getString(R.string.feedbackSenderPw));

                            String[] toArr = {getResources().getString(R.string.feedbackRecipient)};
                            m.setTo(toArr);
                            m.setFrom(getResources().getString(R.string.feedbackSender));
                            m.setSubject("Cyrus ONE BT Remote feedback (Android)");
                            m.setBody(feedbackEmailBody);

                            // Reset before sending, so that a thrown exception leaves the result
                            // false and the user sees the failure toast.
                            feedbackSent = false;
                            try {
                                feedbackSent = m.send();
                            } catch (Exception e) {
                                Log.e("MailApp", "Could not send email", e);
                            }
                            // Toasts and view changes run on the UI thread through the handler
                            // rather than here on the worker thread.
                            FeedbackActivity.this.mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (feedbackSent) {
                                        Toast.makeText(FeedbackActivity.this, "Feedback has been sent.",
                                                Toast.LENGTH_LONG).show();
                                        // On success the button is restored and all three fields
                                        // are cleared; clearing fires the watchers, which set the
                                        // shared strings back to empty.
                                        feedbackSendButton.setEnabled(true);
                                        feedbackSendButton.setColorFilter(null);
                                        feedbackSenderName.setText("");
                                        feedbackSenderEmail.setText("");
                                        feedbackSenderSuggestion.setText("");
                                    } else {
                                        // On failure the typed text is kept so the user can try
                                        // again.
                                        Toast.makeText(FeedbackActivity.this, "Feedback was not sent." +
                                                " Please try again", Toast.LENGTH_LONG).show();
                                        feedbackSendButton.setEnabled(true);
                                        feedbackSendButton.setColorFilter(null);
                                    }
                                    feedbackSendButton.setEnabled(true);
                                }
                            });
                        }
                    });
                    sendEmailThread.start();
                } else {
                    Toast.makeText(FeedbackActivity.this, "Please enter a suggestion in the field.",
                            Toast.LENGTH_LONG).show();
                    feedbackSendButton.setEnabled(true);
                    feedbackSendButton.setColorFilter(null);

                }
            }
        });

        // The right-swipe callback closes the screen without the slide transition that the back
        // button uses.
        feedbackLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            public void onSwipeRight() {
                FeedbackActivity.this.finish();
            }
        });
    }

    /**
     * Each watcher uses only afterTextChanged and copies the whole current text into its field.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            feedbackSuggestionName = s.toString();
        }
    };

    private TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            feedbackSuggestionEmail = s.toString();
        }
    };

    private TextWatcher suggestionTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            feedbackSuggestionString = s.toString();
        }
    };

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Applies the same slide animation as the back button once the default back handling has
        // finished the activity.
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);

    }
}
