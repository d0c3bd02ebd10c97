/*
 * Shows a settings screen for a Cyrus ONE connected over BLE, reading and writing the shared
 * CyrusONE model taken from MainControlActivity. The balance and maximum-volume sliders update the
 * model. Balance changes also reach the device as framed byte commands, which countDownTimer
 * builds after a delay and sendData sends. The local broadcasts "HPStatusChanged" and
 * "avDirectChanged" keep the balance slider's enabled state and the AV Direct status text in step
 * with the model. The activity registers itself as a MelodySmart listener and a broadcast receiver
 * in onCreate, undoes both in onDestroy, and closes when the device disconnects.
 */
package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixmezo.melodysmart.BLEError;
import com.ixmezo.melodysmart.DeviceDatabase;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.MelodySmartListener;
import com.ixmezo.melodysmart.ONEBTRemote.BleActivity;
import com.ixmezo.melodysmart.ONEBTRemote.ScanActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SettingsActivity extends BleActivity implements MelodySmartListener {

    /* *********************************************************
     *                   instance variables                    *
     * ********************************************************* */

    public CyrusONEModel CyrusONE = MainControlActivity.CyrusONE;

    /**
     * Last max-volume slider position, 0 to 90. It is written to the model and to shared
     * preferences when a drag ends.
     */
    private int maxVol;
    /**
     * Current balance slider position on a 0 to 20 scale. The starting 10 is the midpoint, which
     * balanceDisplay reports as CENTERED.
     */
    private int balanceLevel = 10;

    /**
     * True while a delayed balance send is pending. countDownTimer starts no new timer while it is
     * set, and clears it once the command has been sent.
     */
    protected Boolean timerBool = false;

    /**
     * Scratch string reused to build each label's text before it is set.
     */
    protected String txtStr;

    protected Typeface light_font, bold_font, regular_font;

    protected TextView
            deviceSerialNo,
            deviceSoftwareVer,
            deviceBleId,
            deviceSettingsLabel,
            leftBalanceIndicator,
            rightBalanceIndicator,
            balanceLabel,
            settingsTitle,
            soundSettingsLabel,
            maxVolLabel,
            maxVolProgressText,
            stuckTitle,
            stuckText,
            feedbackTitle,
            feedbackText,
            appVerText,
            avDirectText,
            avDirectTitle,
            avDirectStatusText;


    protected RelativeLayout
            settingsLayout,
            stuckLayout,
            feedbackLayout,
            avDirectLayout;

    protected static SeekBar balanceSlider, maxVolSlider;

    protected ImageButton disconnectButton, backButton;
    protected LinearLayout maxVolLayout;

    /**
     * Name of the preferences file that stores the maximum volume under the key "Max_Volume".
     */
    public static final String MAX_VOLUME_SHAREDPREF = "MaxVolumeFile";

    private static final String TAG = SettingsActivity.class.getSimpleName();

    // Mobile Melody private instance variables
    private MelodySmartDevice device;

    /* *********************************************************
     *                     onCreate method                     *
     * ********************************************************* */
    // Called when the activity is first created

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Fonts
        light_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        bold_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        regular_font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        // Update user UI information
        deviceSerialNo = (TextView) findViewById(R.id.deviceSerialNo);
        deviceSoftwareVer = (TextView) findViewById(R.id.oneSoftwareVer);
        deviceBleId = (TextView) findViewById(R.id.deviceBleId);
        balanceSlider = (SeekBar) findViewById(R.id.balanceControlSlider);
        maxVolSlider = (SeekBar) findViewById(R.id.maxVolSeekBar);
        disconnectButton = (ImageButton) findViewById(R.id.disconnectButton);
        backButton = (ImageButton) findViewById(R.id.backButtonSettings);

        stuckLayout = (RelativeLayout) findViewById(R.id.stuckBoxLayout);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedbackBoxLayout);
        avDirectLayout = (RelativeLayout) findViewById(R.id.avDirectBoxLayout);

        leftBalanceIndicator = (TextView) findViewById(R.id.balanceLeftIndicator);
        rightBalanceIndicator = (TextView) findViewById(R.id.balanceRightIndicator);
        settingsTitle = (TextView) findViewById(R.id.settingsActivityTitle);
        soundSettingsLabel = (TextView) findViewById(R.id.soundSettingsLabel);
        deviceSettingsLabel = (TextView) findViewById(R.id.deviceSettingsLabel);
        maxVolLabel = (TextView) findViewById(R.id.maxVolLabel);

        balanceLabel = (TextView) findViewById(R.id.balanceControlLabel);
        stuckTitle = (TextView) findViewById(R.id.stuckText);
        stuckText = (TextView) findViewById(R.id.stuckText2);
        feedbackTitle = (TextView) findViewById(R.id.appUsageText);
        feedbackText = (TextView) findViewById(R.id.feedbackText2);
        appVerText = (TextView) findViewById(R.id.appVerNo);
        maxVolProgressText = (TextView) findViewById(R.id.maxVolProgress);
        maxVolLayout = (LinearLayout) findViewById(R.id.maxVolSetting);
        settingsLayout = (RelativeLayout) findViewById(R.id.settingsLayout);

        avDirectTitle = (TextView) findViewById(R.id.avDirectTitle);
        avDirectText = (TextView) findViewById(R.id.avDirectText);
        avDirectStatusText = (TextView) findViewById(R.id.avDirectStatusText);

        // Set fonts
        leftBalanceIndicator.setTypeface(bold_font);
        rightBalanceIndicator.setTypeface(bold_font);
        settingsTitle.setTypeface(regular_font);
        soundSettingsLabel.setTypeface(light_font);
        deviceSettingsLabel.setTypeface(light_font);
        maxVolLabel.setTypeface(bold_font);
        balanceLabel.setTypeface(bold_font);
        stuckTitle.setTypeface(bold_font);
        feedbackTitle.setTypeface(bold_font);
        stuckText.setTypeface(light_font);
        feedbackText.setTypeface(light_font);
        appVerText.setTypeface(light_font);
        avDirectStatusText.setTypeface(bold_font);
        avDirectText.setTypeface(light_font);
        avDirectTitle.setTypeface(bold_font);

        // App version
        txtStr = getString(R.string.appVerNo) + " 1.4";
        appVerText.setText(txtStr);

        // The check uses the name recorded by ScanActivity, but the text shown comes from the
        // model's device name.
        if(ScanActivity.connectedDeviceName != null) {
            deviceBleId.setTypeface(regular_font);
            txtStr = "ID: " + CyrusONE.getDeviceName();
            deviceBleId.setText(txtStr);
        } else {
            deviceBleId.setText(R.string.noDeviceName);
            Log.v(TAG, "No device name received");
        }

        // If object is not null build string and update else write log entry to Android monitor
        if(deviceSerialNo != null) {
            deviceSerialNo.setTypeface(regular_font);
            txtStr = "S/N: " + CyrusONE.getSerialNumber();
            deviceSerialNo.setText(txtStr);
        } else {
            Log.v(TAG, "No software version received");
        }

        if(deviceSoftwareVer != null) {
            deviceSoftwareVer.setTypeface(regular_font);
            txtStr = "SW/V: " + CyrusONE.getSoftwareVersion();
            deviceSoftwareVer.setText(txtStr);
        } else {
            Log.v(TAG, "No serial number received");
        }

        // Get Melody device instance
        device = MelodySmartDevice.getInstance();
        // Registering here is matched by unregisterListener in onDestroy, so callbacks such as
        // onDeviceDisconnected reach this activity only between the two.
        device.registerListener(this);

        // Set local broadcaster messages
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("HPStatusChanged"));
        // Both actions go to the same receiver, which dispatches on the intent action. A single
        // unregisterReceiver call in onDestroy removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("avDirectChanged"));

        // Configure controls to reflect values received from One
        balanceSlider.setMax(20);
        // Balance uses 0 to 20 with 10 as the centre, so the model's balance value is read on that
        // scale.
        balanceSlider.setProgress(CyrusONE.getBalance());
        // Max volume runs from 0 to 90. The readout shows the position minus 90, so 90 reads as 0
        // dB and 0 as -90 dB.
        maxVolSlider.setMax(90);
        maxVolSlider.setProgress(CyrusONE.getMaxVolume());

        // Check for HP status and set balance control ability accordingly
        if(CyrusONE.getHPConnected()) {
            // Balance is locked while headphones are connected. HPStatusChanged and onRestart
            // apply the same rule later.
            balanceSlider.setEnabled(false);
        } else {
            balanceSlider.setEnabled(true);
        }

        // Interface listeners
        balanceSlider.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    balanceLevel = progress;
                    countDownTimer(timerBool, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                countDownTimer(false, balanceLevel);
                CyrusONE.setBalance(balanceLevel);
            }
        });

        maxVolSlider.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This fires for user drags and for programmatic setProgress alike, so maxVol also
                // takes the value set in onCreate.
                maxVol = progress;

                // Shows the offset from the top of the range; for example, progress 75 gives ":
                // -15 dB".
                maxVolProgressText.setText(String.format(Locale.ENGLISH, ": %d dB", (maxVol - 90)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Capturing the position at touch start means a tap without movement still saves
                // the current value on release.
                maxVol = seekBar.getProgress();
                // The yellow label marks an active drag, and onStopTrackingTouch restores grey.
                maxVolLabel.setTextColor(Color.parseColor(Const.YELLOW_SEEKBAR_COLOUR));
                maxVolProgressText.setText(String.format(Locale.ENGLISH, ": %d dB", (maxVol - 90)));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Clears the dB readout and restores the label, then commits the value to the
                // model and to preferences. Unlike balance, this listener builds no byte command
                // itself.
                maxVolProgressText.setText("");
                maxVolLabel.setTextColor(Color.parseColor(Const.GRAY_TEXT_STRING_COLOUR));
                maxVolLabel.setText(R.string.settingsSoundMaxVolume);
                CyrusONE.setMaxVolume(maxVol);
                // Persists the value to MaxVolumeFile; setSharedpref holds the key.
                setSharedpref(maxVol, MAX_VOLUME_SHAREDPREF);
            }
        });

        // Each drag step by the user schedules a delayed send and shows the position in the label
        // through balanceDisplay.
        balanceSlider.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    balanceLevel = progress;
                    // Passes the current pending flag, so steps made while a send is pending are
                    // dropped. The command then carries the value captured when its timer began.
                    countDownTimer(timerBool, progress);
                    balanceLabel.setText(balanceDisplay(balanceLevel));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A touch released without moving sends this position again, not the default.
                balanceLevel = seekBar.getProgress();
                balanceDisplay(seekBar.getProgress());
                // The label is yellow while dragging and turns grey again on release.
                balanceLabel.setTextColor(Color.parseColor(Const.YELLOW_SEEKBAR_COLOUR));
                balanceLabel.setText(balanceDisplay(balanceLevel));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passing false forces a fresh timer even if one is pending, so the release
                // position is sent after the delay. Two sends can then be in flight, and the later
                // one carries the release value.
                countDownTimer(false, balanceLevel);
                balanceLabel.setTextColor(Color.parseColor(Const.GRAY_TEXT_STRING_COLOUR));
                balanceLabel.setText(getString(R.string.settingsSoundBalance));
                // The model is updated at once, before the delayed command goes out.
                CyrusONE.setBalance(balanceLevel);
            }
        });

        disconnectButton.setOnClickListener( new View.OnClickListener() { @Override public void onClick(View v) {
            // Marks the model as disconnected before closing the BLE link and finishing the
            // screen.
            CyrusONE.setDeviceConnected(false);
            device.disconnect(); finish();
        }});

        disconnectButton.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {

                // The touch listener only tints the icon on press and clears the tint on release.
                // Returning false leaves the event unconsumed, so the click listener still runs.
                case MotionEvent.ACTION_DOWN: disconnectButton.setColorFilter(Const.BUTTON_SHADED_WHITE_COLOUR); break;
                case MotionEvent.ACTION_UP: disconnectButton.setColorFilter(null); break;

                default: break;
            }

            return false;
        }});

        backButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            finish();
            // A custom transition replaces the default animation for the finish above.
            // onBackPressed and the right swipe use the same pair.
            overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
        }});

        backButton.setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) {
            switch(event.getAction()) {

                case MotionEvent.ACTION_DOWN: backButton.setColorFilter(Const.BUTTON_SHADED_WHITE_COLOUR); break;
                case MotionEvent.ACTION_UP: backButton.setColorFilter(null); break;

                default: break;
            }

            return false;
        }});

        stuckLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Opens the help screen with a sideways transition, leaving this screen on the back
            // stack.
            Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.x_enter, R.anim.x_exit);
        }});

        feedbackLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.x_enter, R.anim.x_exit);
        }});

        avDirectLayout.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The firmware version is parsed as a number, and below 2.0 (for example "1.9") only a
            // notice is shown. Double.parseDouble throws NumberFormatException for text that is
            // not a number.
            if (Double.parseDouble(CyrusONE.getSoftwareVersion()) < 2.0) {
                showVersionMessage();
            } else {
                // On firmware 2.0 or later, an active AV Direct mode asks for confirmation before
                // being turned off, while an inactive one opens AVDirectActivity.
                if (CyrusONE.getAvDirect()) {
                disableAVDirect();
                } else {
                Intent intent = new Intent(SettingsActivity.this, AVDirectActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.x_enter, R.anim.x_exit);
                }
            }
        }});

        // A right swipe closes the screen the same way as the back button. OnSwipeTouchListener
        // decides what counts as a swipe.
        settingsLayout.setOnTouchListener(new OnSwipeTouchListener(SettingsActivity.this) {
            public void onSwipeRight() {
                finish();
                overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
            }
        });

        // Do the AVDirect mode update manually on start.
        updateAVDirect();

    }
    /* *********************************** onCreate ***********************************/


    /* *********************************************************
     *                       Update methods                    *
     * ********************************************************* */
    // Update AV Direct Status Text

    private void updateAVDirect() {

        // For firmware below 2.0 the status text is hidden, although its text is still set below.
        if(Double.parseDouble(CyrusONE.getSoftwareVersion()) < 2.0) {
            avDirectStatusText.setVisibility(View.INVISIBLE);
        }

        // The text follows the model's flag. This runs once from onCreate and again on each
        // "avDirectChanged" broadcast.
        if (CyrusONE.getAvDirect()) {
            avDirectStatusText.setText(getString(R.string.avDirectClickableStatusTextOn));
        } else {
            avDirectStatusText.setText(getString(R.string.avDirectClickableStatusTextOff));
        }
    }

    // Popup confirmation on disabling AV Direct mode
    private void disableAVDirect() {

        AlertDialog.Builder builder = null;

        // Uses the Material alert theme on Lollipop and later, and the default dialog theme on
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        // Not cancelable, so the dialog closes only through Cancel or Yes.
        builder.setCancelable(false)
                .setTitle("Disable AV Direct Mode?");

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends the AV Direct command with two encoded-1 payload bytes, and sendData adds
                // the header bytes. Neither the model flag nor the status text is changed here.
                // The text changes only when updateAVDirect runs.
                sendData(new byte[] {Const.BT_COMMAND_AVDIRECT, Const.UTF_8_ENCODED_1, Const.UTF_8_ENCODED_1, Const.BT_MESSAGE_END});
                dialog.dismiss();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        builder.show();
    }

    private void showVersionMessage() {

        AlertDialog.Builder builder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        // Cancelable, unlike the AV Direct dialog, so Back or a touch outside closes it early.
        builder.setCancelable(true)
                .setTitle("Out of date firmware");

        builder.setMessage("Please update your Cyrus ONE to the latest firmware to change AV Mode");


        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        // Built with create() rather than show() on the builder, so the timer below can hold a
        // reference to the dialog.
        final AlertDialog versionDialog = builder.create();

        versionDialog.show();

        // java.util.Timer runs its task on a background thread. After 3000 ms the task dismisses
        // the dialog and cancels the timer so that thread ends.
        final Timer dismissTimer = new Timer();
        dismissTimer.schedule(new TimerTask() {
            public void run() {
                versionDialog.dismiss();
                dismissTimer.cancel(); //this will cancel the timer of the system
            }
        }, 3000); // dismiss the dialog after 3 seconds
    }
    /* **************************** Update methods ****************************/


    /* *********************************************************
     *                      superclass methods                 *
     * ********************************************************* */
    @Override
    public void onStart() {
        // The headphone notice appears each time the screen becomes visible while headphones are
        // connected. The slider's enabled state is set elsewhere.
        super.onStart();
        if(CyrusONE.getHPConnected()) {
            Toast.makeText(this, "Balance is disabled while headphones are connected.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRestart() {
        // Returning from another screen re-reads the headphone flag and sets the slider to match.
        super.onRestart();
        if(CyrusONE.getHPConnected()) {
            balanceSlider.setEnabled(false);
        } else {
            balanceSlider.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same closing transition as the back button.
        overridePendingTransition(R.anim.top_to_bottom, R.anim.bottom_to_top);
    }

    @Override
    public void onDestroy() {
        // Removes the receiver's registrations for both actions and detaches from MelodySmart
        // before the static sliders are cleared.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        device.unregisterListener(this);
        // The sliders are static, so they would otherwise keep this screen alive.
        balanceSlider = null;
        maxVolSlider = null;
        super.onDestroy();
    }
    /* **************************** superclass methods ****************************/


    /* *********************************************************
     *                       BroadcastReceiver                 *
     * ********************************************************* */
    // Handle local broadcast messages
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        // The action string selects the update, and a null or unknown action is ignored.
        String message = intent.getAction();

        if (message != null) {
            if(message.equals("HPStatusChanged")) {
                HPStatusChanged();
            } else if (message.equals("avDirectChanged")) {
                updateAVDirect();
            }
        }
        }
    };

    /* *********************************************************
     *                       HPStatusChanged                   *
     * ********************************************************* */

    private void HPStatusChanged() {
        // Unlike onRestart, this also shows the notice when headphones become connected.
        if(CyrusONE.getHPConnected()) {
            Toast.makeText(this, "Balance is disabled while headphones are connected.", Toast.LENGTH_LONG).show();
            balanceSlider.setEnabled(false);
        } else {
            balanceSlider.setEnabled(true);
        }
    }

    /* *********************************************************
     *                       CountDown Timer                   *
     * ********************************************************* */
    private void countDownTimer( Boolean timerInUse, final int newData) {

        // A timer starts only when no send is pending. Callers pass timerBool during a drag, or
        // false on release to force a send.
        if (!timerInUse) {

            // The flag is set before start, so drag events during the delay are ignored.
            timerBool = true;
                // The 1000 ms ticks do nothing; only the end of SLIDER_SEND_DATA_TIME_DELAY
                // triggers the send.
                new CountDownTimer(Const.SLIDER_SEND_DATA_TIME_DELAY, 1000) {

                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    String formatVolString;

                    // Pads the value to two digits: 5 becomes "05" and 15 stays "15". The slider's
                    // 0 to 20 range keeps it at two digits.
                    if (newData < 10) {
                        formatVolString = String.format(Locale.ENGLISH, "0%d", newData);
                    } else {
                        formatVolString = String.format(Locale.ENGLISH, "%d", newData);
                    }

                    // For digits this gives their ASCII codes, so "05" becomes 0x30 and 0x35.
                    byte[] balBytes = formatVolString.getBytes();

                    // The balance frame is the command byte, the encoded-2 byte, the two digits
                    // and the end byte. sendData prepends the header.
                    byte[] toSend = {Const.BT_COMMAND_BALANCE, Const.UTF_8_ENCODED_2, balBytes[0], balBytes[1], Const.BT_MESSAGE_END};
                    sendData(toSend);
                    // Clears the flag so the next drag step can schedule another send.
                    timerBool = false;
                }
            }.start();

        }
    }

    /* *********************************************************
     *                     BalanceDisplay output               *
     * ********************************************************* */
    private String balanceDisplay(int value) {
        String channel = "";

        Log.d("balance", String.valueOf(value));

        // Scales position 0 to 20 to 0 to 200, so the midpoint is 100.
        double balance = value * 10;
        double middle = 100;

        // Any value in this range starts as CENTERED, and the tests below overwrite that except at
        // exactly 100.
        if(balance >= 0 && balance <= 1100 ) {
            channel = "CENTERED";
        }
        // Reports the distance from the centre. Position 7 gives 70 and "LEFT: 30", position 13
        // gives 130 and "RIGHT: 30", and position 10 stays CENTERED.
        if(balance < middle) {
            balance = Math.abs(balance - middle);
            channel = "LEFT";
        } else if(balance > middle) {
            balance = Math.abs(middle - balance);
            channel = "RIGHT";
        }

        if(channel.equals("RIGHT") || channel.equals("LEFT")) {
            // "%.0f" drops the fraction, which is always zero here because values are multiples of
            // 10.
            channel = channel + ": " + String.format("%.0f", balance);
        }

        return channel;
    }
    /* *********************************** Balance Display ***********************************/


    /* *********************************************************
    *                    Send data to device                  *
    * ********************************************************* */
    private void sendData(byte[] data) {
        // Each outgoing message begins with the start byte and BT_MESSAGE_RAND_CHAR, followed by
        // the caller's bytes, so a four-byte payload becomes six bytes.
        byte[] initialByteArray = new byte[]{Const.BT_MESSAGE_START, Const.BT_MESSAGE_RAND_CHAR};
        byte[] dataToSend = new byte[initialByteArray.length + data.length];

        for(int i=0; i < dataToSend.length; i++) {
            // Indices below 2 take the header bytes, and the rest take data[i - 2].
            dataToSend[i] = (i < initialByteArray.length) ? initialByteArray[i] : data[i - initialByteArray.length];
        }

        // Sent through the data service of the shared MelodySmart device instance.
        device.getDataService().send(dataToSend);
    }
    /* *********************************** Send data to device ***********************************/


    /* *********************************************************
     *                         setSharedprefs                  *
     * ********************************************************* */
    private void setSharedpref(int sharedPrefInt, String sharedPrefId) {
        SharedPreferences.Editor sharedPrefsEditor;

        // Only the max-volume id is handled; any other id writes nothing.
        if(sharedPrefId.equals(MAX_VOLUME_SHAREDPREF)) {
            sharedPrefsEditor = getSharedPreferences(MAX_VOLUME_SHAREDPREF, Activity.MODE_PRIVATE).edit();
            sharedPrefsEditor.putInt("Max_Volume", sharedPrefInt);
            // apply() writes in the background without blocking the UI thread.
            sharedPrefsEditor.apply();
        }
    }
    /* *********************************** setSharedprefs ***********************************/


    /* *********************************************************
     *                       MelodySmart listeners             *
     * ********************************************************* */

    public void onDeviceConnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * The screen finishes on any disconnect, and the reason argument is not inspected.
     */
    public void onDeviceDisconnected(BLEError reason) {
    // We've disconnected, return to the caller
        finish();
    }

    public void onOtauAvailable() {
    // Not needed
    }

    public void onOtauRecovery(DeviceDatabase.DeviceData deviceData) {
    // Not needed
    }


    public void onReadRemoteRssi(int rssi) {
    // Not needed
    }
    /* ********************** MelodySmart Listeners **********************/

}
