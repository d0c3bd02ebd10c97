/*
 * Walks the user through a short sequence of screens before switching the connected unit into AV
 * Direct mode. Each touch on the next label advances a state counter and rewrites the two text
 * views. The last step shows a confirmation dialog whose Yes button frames the AV Direct command
 * and sends it through the shared MelodySmartDevice data service. The dialog's buttons and the
 * back label all end in backButton, which finishes the activity with a slide animation.
 */
package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ixmezo.melodysmart.MelodySmartDevice;

public class AVDirectActivity extends Activity {

    protected TextView nextText;
    protected TextView backText;
    protected TextView text1, text2;
    private MelodySmartDevice device;
    /**
     * Screen counter compared against the Const.SCREEN_* values. It starts at SCREEN_ONE and
     * nextButton increments it before switching, so the first press shows screen two, the second
     * the final screen and the third the confirmation dialog.
     */
    private int state = Const.SCREEN_ONE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avdirect_activity);

        device = MelodySmartDevice.getInstance();

        backText = (TextView)findViewById(R.id.backButtonText);
        nextText = (TextView)findViewById(R.id.nextButtonText);
        text1 = (TextView)findViewById(R.id.avDirectText1);
        text2 = (TextView)findViewById(R.id.avDirectText2);

        // Acts on ACTION_DOWN only, so the step happens as soon as the finger lands. Returning
        // false leaves the event unconsumed.
        nextText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        nextButton();
                        break;
                    }
                }
                return false;
            }
        });

        backText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        backButton();
                        break;
                    }
                }
                return false;
            }
        });

    }

    private void nextButton() {

        state++;
        switch (state)
        {
            case Const.SCREEN_ONE:
                text1.setText(R.string.avDirectScreen1Text1);
                text2.setText(R.string.avDirectScreen1Text2);
                break;

            case Const.SCREEN_TWO:
                text1.setText(R.string.avDirectScreen2Text1);
                text2.setText(R.string.avDirectScreen2Text2);
                break;

            // On the final screen the next and back labels become Yes and a red Cancel, so the
            // back label now reads as aborting the mode change.
            case Const.SCREEN_FIN:
                text1.setText(getString(R.string.avDirectScreenFinText1));
                text2.setText(getString(R.string.avDirectScreenFinText2));
                nextText.setText(getString(android.R.string.yes));
                backText.setText(getString(android.R.string.cancel));
                backText.setTextColor(Color.RED);
                break;

            case Const.SCREEN_CONFIRM:
                AlertDialog.Builder alertDialogBuilder;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    alertDialogBuilder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);

                } else {
                    alertDialogBuilder = new AlertDialog.Builder(this);
                }

                // setCancelable(false) stops the back key and outside taps from closing the
                // dialog, so the user has to pick one of the two buttons.
                alertDialogBuilder.setCancelable(false).setTitle("AV Direct Mode").setMessage("Are you sure..?");

                // Cancel only dismisses the dialog. The dismiss listener below then calls
                // backButton, so cancelling still closes the activity.
                alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // sendData prefixes '@' and '+', so the unit receives the six bytes
                        // @+A11%, framed by the start and end markers defined in Const.
                        sendData(new byte[] { 'A', '1', '1', '%' });
                        dialog.dismiss();
                        backButton();
                    }
                });

                // Runs on every dismissal, whichever button caused it, so both choices lead out of
                // this activity.
                alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        backButton();
                    }
                });
                alertDialogBuilder.show();
                break;
        }
    }

    private void backButton(){
        finish();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }


    @Override
    public void onBackPressed() {
        // The transition is overridden after super.onBackPressed has finished the activity, so the
        // system back key gets the same animation as backButton.
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    protected void sendData(byte[] data) {

        byte[] initialByteArray = new byte[] { '@', '+' };

        // Lays out the prefix followed by the payload. For a four-byte payload the array has six
        // bytes: indexes 0 and 1 come from the prefix, and 2 to 5 come from data[i - 2].
        byte[] dataToSend = new byte[initialByteArray.length + data.length];
        for(int i = 0; i < dataToSend.length; i++) {
            dataToSend[i] = i < initialByteArray.length ? initialByteArray[i] : data[i - initialByteArray.length];
        }

        device.getDataService().send(dataToSend);
    }
}
