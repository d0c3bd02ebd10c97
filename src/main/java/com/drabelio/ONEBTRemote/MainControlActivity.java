/*
 * Runs the control screen. onCreate wires each button and the slider to a framed command sent
 * through the MelodySmart data service, and sends a fetch so the screen's state comes from the
 * unit's replies. Each reply frame is copied and handed to the static CyrusONE model on the UI
 * thread. The model's fetchVolume, inputChanged and hasDACComplete broadcasts reach one receiver,
 * which redraws the slider or the input buttons from the model's state. CyrusONE and the two
 * static views outlive this instance; onDestroy nulls the views and removes every listener
 * onCreate added.
 */
package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.ixmezo.melodysmart.BLEError;
import com.ixmezo.melodysmart.DataService;
import com.ixmezo.melodysmart.DeviceDatabase;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.MelodySmartListener;
import com.ixmezo.melodysmart.ONEBTRemote.BleActivity;
import com.ixmezo.melodysmart.ONEBTRemote.ScanActivity;
import com.ixmezo.melodysmart.RemoteCommandsService;

import java.util.Locale;

/**
 * The control screen of the connected unit: volume, mute, input, display brightness and remote
 * commands. Every frame the unit sends goes to the CyrusONE model, and the screen follows the
 * model's broadcasts.
 */
public class MainControlActivity extends BleActivity implements MelodySmartListener, DataService.Listener {

    /**
     * Replaced by a fresh model in each onCreate, so state from an earlier screen does not carry
     * over.
     */
    public static CyrusONEModel CyrusONE;
    /**
     * Nulled in onDestroy; resetSlider reads it, which is why that runnable is removed first.
     */
    public static SeekBar volControlSlider;
    public static ImageButton toggleMuteButton;

    /**
     * Input codes and images in button order, without a DAC and with one.
     */
    private static final byte[] INPUT_CODES = {Const.IN_BT, Const.IN_PHONO, Const.IN_AUX3, Const.IN_AUX4,
            Const.IN_AUX5, Const.IN_AV};
    /**
     * Index i of a code array, of its image array and of inputButtons describe the same button;
     * the DAC arrays fill all eight buttons, the plain ones the first six.
     */
    private static final int[] INPUT_IMAGES = {R.drawable.input_bluetooth, R.drawable.input_phono,
            R.drawable.input_three, R.drawable.input_four, R.drawable.input_five, R.drawable.input_av};
    private static final byte[] INPUT_CODES_DAC = {Const.IN_BT_ONED, Const.IN_USBB_ONED, Const.IN_OPTICAL_ONED,
            Const.IN_SPDIF_ONED, Const.IN_PHONO_ONED, Const.IN_AUX6_ONED, Const.IN_AUX7_ONED, Const.IN_AV_ONED};
    private static final int[] INPUT_IMAGES_DAC = {R.drawable.input_bluetooth, R.drawable.input_usbb,
            R.drawable.input_optical, R.drawable.input_coax, R.drawable.input_phono, R.drawable.input_six,
            R.drawable.input_seven, R.drawable.input_av};

    /**
     * Read in onResume from the MAX_VOLUME_SHAREDPREF preferences file.
     */
    private static final String MAX_VOLUME_KEY = "Max_Volume";

    private MelodySmartDevice device;
    private ImageButton[] inputButtons;
    /**
     * Bound to the main looper so resetSlider runs on the UI thread and can be cancelled by
     * reference.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set while a volume send is pending, as SettingsActivity does for balance.
     */
    private Boolean timerBool = false;
    /**
     * Last slider position seen while dragging; sent again on release so the final position
     * reaches the unit.
     */
    private int volumeLevel;

    /**
     * Set again each time the remote commands dialog opens; the reply listener appends to
     * whichever field is current.
     */
    private EditText remoteCommandResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_control);

        // The broadcast manager is made here with this screen, before the model sends through it.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // One receiver for all three actions; onReceive tells them apart, and the single
        // unregisterReceiver in onDestroy removes all three.
        broadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("fetchVolume"));
        broadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("inputChanged"));
        broadcastManager.registerReceiver(mMessageReceiver, new IntentFilter("hasDACComplete"));

        CyrusONE = new CyrusONEModel();
        if (ScanActivity.connectedDeviceName != null) {
            CyrusONE.setDeviceName(ScanActivity.connectedDeviceName);
        }
        // Slider position n stands for the unit's two-character volume "nn".
        for (int i = 0; i < 100; i++) {
            // For example, key "7" maps to "07", which sendVolume sends as the two bytes '0' and
            // '7'; only keys 0 to 99 exist.
            CyrusONE.volMap.put(String.valueOf(i), String.format(Locale.ENGLISH, "%02d", i));
        }

        volControlSlider = (SeekBar) findViewById(R.id.volumeControlSlider);
        toggleMuteButton = (ImageButton) findViewById(R.id.toggleMuteButton);
        inputButtons = new ImageButton[]{
                (ImageButton) findViewById(R.id.btnOne), (ImageButton) findViewById(R.id.btnTwo),
                (ImageButton) findViewById(R.id.btnThree), (ImageButton) findViewById(R.id.btnFour),
                (ImageButton) findViewById(R.id.btnFive), (ImageButton) findViewById(R.id.btnSix),
                (ImageButton) findViewById(R.id.btnSeven), (ImageButton) findViewById(R.id.btnEight)};
        // Uses whatever getHasDAC() holds at this point; the hasDACComplete broadcast calls
        // showInputs again once the model has been updated.
        showInputs();

        for (int i = 0; i < inputButtons.length; i++) {
            // The listener reads getHasDAC() at click time, so a later DAC change needs no
            // rewiring: for example, the second button sends IN_USBB_ONED with a DAC and IN_PHONO
            // without one.
            final int index = i;
            inputButtons[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                byte code = CyrusONE.getHasDAC() ? INPUT_CODES_DAC[index] : INPUT_CODES[index];
                // Frame body: command, the payload length as a digit character, one payload byte,
                // end marker; sendData adds the two leading bytes.
                sendData(new byte[]{Const.BT_COMMAND_INPUT, Const.UTF_8_ENCODED_1, code, Const.BT_MESSAGE_END});
            }});
        }

        toggleMuteButton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Asks for the opposite of the model's current mute state: '0' when muted, '1' when
            // not.
            byte mute = CyrusONE.getMute() ? Const.UTF_8_ENCODED_0 : Const.UTF_8_ENCODED_1;
            sendData(new byte[]{Const.BT_COMMAND_MUTE, Const.UTF_8_ENCODED_1, mute, Const.BT_MESSAGE_END});
        }});

        findViewById(R.id.brightnessDownButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            sendData(new byte[]{Const.BT_COMMAND_BRIGHTNESS, Const.UTF_8_ENCODED_1, Const.BT_BRIGHTNESS_DOWN, Const.BT_MESSAGE_END});
        }});

        findViewById(R.id.brightnessUpButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            sendData(new byte[]{Const.BT_COMMAND_BRIGHTNESS, Const.UTF_8_ENCODED_1, Const.BT_BRIGHTNESS_UP, Const.BT_MESSAGE_END});
        }});

        findViewById(R.id.volumeDownButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            stepVolume(-1);
        }});

        findViewById(R.id.volumeUpButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            stepVolume(1);
        }});

        volControlSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from stepVolume and resetSlider arrive with fromUser false, so
                // only a drag starts a throttled send.
                if (fromUser) {
                    volumeLevel = progress;
                    // While timerBool is true, no new timer starts; the running one sends the
                    // position it was started with.
                    countDownTimer(timerBool, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Seeded so that a touch without movement still sends a position on release;
                // cancelling resetSlider keeps a pending reset from moving the slider under the
                // finger.
                volumeLevel = seekBar.getProgress();
                handler.removeCallbacks(resetSlider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passing false starts a timer even if one is pending, so the release position is
                // always sent after the delay.
                countDownTimer(false, volumeLevel);
                // Once the unit has answered, the slider shows the volume it reported.
                handler.postDelayed(resetSlider, Const.SLIDER_RESET_DELAY);
            }
        });

        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            startActivity(new Intent(MainControlActivity.this, SettingsActivity.class));
            // Called right after startActivity so the custom animation applies to this transition.
            overridePendingTransition(R.anim.y_enter, R.anim.y_exit);
        }});

        findViewById(R.id.remoteCommandsButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            showRemoteCommands();
        }});

        // The device is a shared instance; this screen listens both to link events and to data
        // frames, and both registrations are undone in onDestroy.
        device = MelodySmartDevice.getInstance();
        device.registerListener(this);
        device.getDataService().registerListener(this);

        // The data channel's notifications were switched on when the services were bound; the
        // GATT queue runs this write after that switch, so the whole state comes back through
        // them.
        sendData(new byte[]{Const.BT_COMMAND_FETCH, Const.UTF_8_ENCODED_1, Const.UTF_8_ENCODED_1, Const.BT_MESSAGE_END});
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The max volume may have been changed in Settings.
        int maxVolume = getSharedPreferences(CyrusONEModel.MAX_VOLUME_SHAREDPREF, Activity.MODE_PRIVATE)
                .getInt(MAX_VOLUME_KEY, CyrusONE.getMaxVolume());
        // The stored value wins, with the model's current maximum as the fallback; the slider's
        // max is updated too, so drags and stepVolume's clamp use the same limit.
        CyrusONE.setMaxVolume(maxVolume);
        volControlSlider.setMax(maxVolume);
    }

    @Override
    protected void onDestroy() {
        // Runs before volControlSlider is nulled below, since a reset that fired afterwards would
        // read the null view.
        handler.removeCallbacks(resetSlider);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        device.getDataService().unregisterListener(this);
        device.unregisterListener(this);
        volControlSlider = null;
        toggleMuteButton = null;
        super.onDestroy();
    }

    //==============================================================================================
    //  Controls
    //==============================================================================================

    /**
     * Six inputs without a DAC, eight with one, each with its image; the current one is marked.
     */
    private void showInputs() {
        // The loop covers all eight buttons, so switching from a DAC unit to a plain one hides the
        // last two again.
        int[] images = CyrusONE.getHasDAC() ? INPUT_IMAGES_DAC : INPUT_IMAGES;
        for (int i = 0; i < inputButtons.length; i++) {
            if (i < images.length) {
                inputButtons[i].setImageResource(images[i]);
                inputButtons[i].setVisibility(View.VISIBLE);
            } else {
                inputButtons[i].setVisibility(View.GONE);
            }
        }
        markInput();
    }

    private void markInput() {
        // Subtracting BLUETOOTH_1D's ordinal counts DAC inputs from zero; for example,
        // BLUETOOTH_1D itself gives 0, the first button. An index outside the buttons' range
        // leaves every button unmarked.
        int current = CyrusONE.getInput().ordinal();
        if (CyrusONE.getHasDAC()) {
            current -= CyrusONEModel.oneInputs.BLUETOOTH_1D.ordinal();
        }
        for (int i = 0; i < inputButtons.length; i++) {
            if (i == current) {
                inputButtons[i].setColorFilter(Const.BUTTON_YELLOW_COLOUR);
            } else {
                inputButtons[i].clearColorFilter();
            }
        }
    }

    private void stepVolume(int step) {
        // Clamped to 0 and the slider's max: with max 60 and progress 60, a step of +1 stays at
        // 60, and that value is still sent.
        int volume = Math.max(0, Math.min(volControlSlider.getMax(), volControlSlider.getProgress() + step));
        volControlSlider.setProgress(volume);
        sendVolume(volume);
    }

    private final Runnable resetSlider = new Runnable() {
        @Override
        public void run() {
            // The model's volume is formatted as two digits, for example 7 as "07"; getMapKey's
            // result is parsed as the slider position.
            volControlSlider.setProgress(Integer.parseInt(CyrusONE.getMapKey(
                    String.format(Locale.ENGLISH, "%02d", CyrusONE.getVolume()))));
        }
    };

    /**
     * Throttles volume sends as SettingsActivity throttles balance: one send at most every
     * SLIDER_SEND_DATA_TIME_DELAY while dragging, and the last position always on release.
     */
    private void countDownTimer(Boolean timerInUse, final int newData) {
        // A timer starts only when the passed flag is false; its tick interval does not matter,
        // because onTick does nothing.
        if (!timerInUse) {
            timerBool = true;
            new CountDownTimer(Const.SLIDER_SEND_DATA_TIME_DELAY, 1000) {
                public void onTick(long millisUntilFinished) {}

                public void onFinish() {
                    sendVolume(newData);
                    // Cleared after the send so the next drag change can start a new timer.
                    timerBool = false;
                }
            }.start();
        }
    }

    private void sendVolume(int sliderPosition) {
        // The two-digit string gives two ASCII bytes: position 42 gives '4' and '2', sent after
        // the length character '2'.
        byte[] volBytes = CyrusONE.volMap.get(String.valueOf(sliderPosition)).getBytes();
        sendData(new byte[]{Const.BT_COMMAND_VOLUME, Const.UTF_8_ENCODED_2, volBytes[0], volBytes[1], Const.BT_MESSAGE_END});
    }

    private void showRemoteCommands() {
        // No parent is given because the dialog hosts the view.
        View view = getLayoutInflater().inflate(R.layout.remote_commands_layout, null);
        final EditText command = (EditText) view.findViewById(R.id.remoteCommandSendEditText);
        remoteCommandResponse = (EditText) view.findViewById(R.id.remoteCommandResponseEditText);
        final RemoteCommandsService remoteCommands = device.getRemoteCommandsService();
        // Registered on each opening and removed in onDismiss, which Cancel, Back and the dialog
        // closing all lead to, so listeners do not pile up.
        remoteCommands.registerListener(remoteCommandsListener);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.remote_commands)
                .setView(view)
                .setPositiveButton("Send", null)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        remoteCommands.unregisterListener(remoteCommandsListener);
                    }
                })
                .create();
        dialog.show();
        // Set after show() so that sending keeps the dialog open for the replies.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = command.getText().toString();
                // An empty field sends nothing.
                if (!text.isEmpty()) {
                    remoteCommands.send(text);
                }
            }
        });
    }

    private final RemoteCommandsService.Listener remoteCommandsListener = new RemoteCommandsService.Listener() {
        @Override
        public void handleReply(final byte[] data) {
            // Surrounding whitespace and line ends are trimmed; the append is posted with
            // runOnUiThread because the EditText must be changed on the UI thread.
            final String reply = new String(data).trim();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remoteCommandResponse.append(reply + "\n");
                }
            });
        }

        @Override
        public void onNotificationsEnabled(boolean status) {
        }
    };

    /**
     * Prefixes '@' '+', as SettingsActivity.sendData does.
     */
    private void sendData(byte[] data) {
        // Two bytes longer than the body: a volume of 42 goes out as START, RAND, VOLUME, '2',
        // '4', '2', END, seven bytes in all.
        byte[] dataToSend = new byte[data.length + 2];
        dataToSend[0] = Const.BT_MESSAGE_START;
        dataToSend[1] = Const.BT_MESSAGE_RAND_CHAR;
        System.arraycopy(data, 0, dataToSend, 2, data.length);
        device.getDataService().send(dataToSend);
    }

    //==============================================================================================
    //  Model broadcasts
    //==============================================================================================

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getAction();
            if ("fetchVolume".equals(message)) {
                // Redraws the slider from the model's volume, the same step that follows a drag.
                resetSlider.run();
            } else if ("inputChanged".equals(message)) {
                markInput();
            } else if ("hasDACComplete".equals(message)) {
                showInputs();
            }
        }
    };

    //==============================================================================================
    //  Data and MelodySmart listeners
    //==============================================================================================

    public void onReceived(byte[] data) {
        // Copied so the bytes the model sees are fixed at arrival, whatever later happens to the
        // caller's array.
        final byte[] frame = data.clone();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CyrusONE.processPeripheralData(frame);
            }
        });
    }

    /**
     * This and the remaining listener callbacks have nothing to do on this screen and stay empty.
     */
    public void onNotificationsEnabled(boolean status) {
    }

    public void onDeviceConnected() {
    }

    /**
     * The link is lost: back to the scan screen, closing every screen opened above it.
     */
    public void onDeviceDisconnected(BLEError reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // startActivity and finish are posted to the UI thread; CLEAR_TOP with SINGLE_TOP
                // reuses a scan screen already in the task instead of stacking a new one.
                startActivity(new Intent(MainControlActivity.this, ScanActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            }
        });
    }

    public void onOtauAvailable() {
    }

    public void onOtauRecovery(DeviceDatabase.DeviceData deviceData) {
    }

    public void onReadRemoteRssi(int rssi) {
    }
}
