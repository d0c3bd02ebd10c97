/*
 * Keeps the app's view of the connected amplifier and turns its Bluetooth replies into state
 * changes. processPeripheralData checks the '@' start byte, reads the command letter at byte 2 and
 * the value from byte 4 onward, and stores the result through the setters. When the static UI
 * widgets of MainControlActivity and SettingsActivity exist, it also pushes the result straight
 * into them, and it announces most changes with local broadcasts named by plain strings. All
 * status lives in static fields of a nested class, so every instance reads and writes the same
 * values, and each constructor call resets them.
 */
package com.drabelio.ONEBTRemote;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CyrusONEModel extends Activity {

    public String TAG = "CyrusONEModel";

    // Shared preferences file name for the max volume
    public static final String MAX_VOLUME_SHAREDPREF = "MaxVolumeFile";

    /**
     * Static fields make this status global to the process rather than per instance. The getters
     * unbox the Boolean fields, so they rely on the constructor having run at least once to set
     * them.
     */
    private static class CyrusONEStatus {
        private static String deviceBLEName;
        private static int oneVolume;
        private static int maxVolume;
        private static Boolean oneMute;
        private static oneInputs oneInput;
        private static Boolean deviceConnected;
        private static String serialNumber;
        private static String softwareVersion;
        private static int oneBalance;
        private static Boolean HPConnected;
        private static Boolean hasDAC;
        private static Boolean avDirectMode;
    }

    // Map from slider position (key) to volume value received via bluetooth (value)
    public Map<String, String> volMap = new HashMap<String, String>();

    // Constructor - Initialise vars
    public CyrusONEModel(){

        // Set default settings
        CyrusONEStatus.deviceBLEName = "Unknown device";
        // Because the fields are static, every construction overwrites the shared status,
        // including values already received from the unit.
        CyrusONEStatus.softwareVersion = "0.0";
        CyrusONEStatus.serialNumber = "CF2HB";
        CyrusONEStatus.oneVolume = 0;
        CyrusONEStatus.maxVolume = 60;
        CyrusONEStatus.oneBalance = 10;
        CyrusONEStatus.oneMute = false;
        CyrusONEStatus.oneInput = oneInputs.BLUETOOTH;
        CyrusONEStatus.deviceConnected = true;
        CyrusONEStatus.HPConnected = false;
        CyrusONEStatus.hasDAC = false;
        CyrusONEStatus.avDirectMode = false;
    }

    // List of possible inputs
    public enum oneInputs{
        /**
         * BLUETOOTH through AV are the inputs of a unit without a DAC; the _1D members are chosen
         * instead when hasDAC is true.
         */
        BLUETOOTH, PHONO, THREE, FOUR, FIVE, AV,
        BLUETOOTH_1D, USBB_1D, OPTICAL_1D, SPDIF_1D, PHONO_1D, AUX6_1D, AUX7_1D, AV_1D
    }

    //==============================================================================================
    //  Bluetooth data method
    //==============================================================================================

    protected void processPeripheralData(byte[] response) {

        // Frames that don't start with '@' are ignored. Reading bytes 2 and 4 needs at least five
        // bytes, and every command except the serial number also reads byte 5, so those frames
        // need at least six.
        if (response[0] == Const.BT_MESSAGE_START) {
            byte commandByte = response[2];
            byte valueByte = response[4];

            String str = null;

            // A serial-number frame of five bytes or fewer has no room for the number, so the
            // stored serial becomes "Error!" instead of being parsed.
            if ((commandByte == Const.BT_COMMAND_SERIAL) && (response.length <= 5)) {
                setSerialNumber("Error!");
            } else {

                // The two value bytes are treated as ASCII digits, so '3' and '5' decode to "35".
                // Volume, balance and software version all use this pair.
                byte[] strByteArray = new byte[2];
                strByteArray[0] = response[4];
                strByteArray[1] = response[5];

                switch (commandByte) {
                    case Const.BT_COMMAND_VOLUME:
                        try {
                            str = new String(strByteArray, "UTF8");

                            // Look up the slider position for the received volume in volMap
                            if (MainControlActivity.volControlSlider != null) {

                                // Reverse lookup in volMap: finds the slider position whose mapped
                                // volume string equals the received one. If key "12" maps to "35",
                                // a received "35" moves the slider to 12.
                                String mapKey = getMapKey(str);
                                // Set current relevant slider position
                                int newSliderPosition = Integer.parseInt(mapKey);
                                MainControlActivity.volControlSlider.setProgress(newSliderPosition);
                            }

                            // Still want to set volume value
                            setVolume(Integer.parseInt(str));

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;

                    case Const.BT_COMMAND_MUTE:
                        // Only the digit '0' means unmuted. Any other value byte is treated as
                        // muted and tints the mute button yellow.
                        if (valueByte == Const.UTF_8_ENCODED_0) {
                            setMute(false);
                            if (MainControlActivity.toggleMuteButton != null){
                                MainControlActivity.toggleMuteButton.setColorFilter(null);
                            }
                        } else {
                            setMute(true);
                            if (MainControlActivity.toggleMuteButton != null){
                                MainControlActivity.toggleMuteButton.setColorFilter(Const.BUTTON_YELLOW_COLOUR);
                            }
                        }
                        // Fires for both mute states so that fetchVolume receivers can refresh.
                        sendVolumeNotification();
                        break;

                    case Const.BT_COMMAND_INPUT:
                        // Input codes depend on whether the unit has a DAC
                        if (!CyrusONEStatus.hasDAC) {
                            // Without a DAC, the digits '1' to '6' map to the six basic inputs.
                            switch (valueByte) {
                                case Const.IN_BT:
                                    setInput(oneInputs.BLUETOOTH);
                                    break;
                                case Const.IN_PHONO:
                                    setInput(oneInputs.PHONO);
                                    break;
                                case Const.IN_AUX3:
                                    setInput(oneInputs.THREE);
                                    break;
                                case Const.IN_AUX4:
                                    setInput(oneInputs.FOUR);
                                    break;
                                case Const.IN_AUX5:
                                    setInput(oneInputs.FIVE);
                                    break;
                                case Const.IN_AV:
                                    setInput(oneInputs.AV);
                                    break;
                                // An unknown code leaves the stored input unchanged, yet
                                // inputChanged is still broadcast below.
                                default:
                                    Log.d(TAG, "No readable input from Cyrus ONE");
                                    break;
                            }
                        } else {
                            // With a DAC the same digits, now up to '8', mean other inputs: '3' is
                            // OPTICAL_1D here but THREE above. The hasDAC flag therefore has to be
                            // set by a D reply before input replies are read.
                            switch (valueByte) {
                                case Const.IN_BT_ONED:
                                    setInput(oneInputs.BLUETOOTH_1D);
                                    break;
                                case Const.IN_USBB_ONED:
                                    setInput(oneInputs.USBB_1D);
                                    break;
                                case Const.IN_OPTICAL_ONED:
                                    setInput(oneInputs.OPTICAL_1D);
                                    break;
                                case Const.IN_SPDIF_ONED:
                                    setInput(oneInputs.SPDIF_1D);
                                    break;
                                case Const.IN_PHONO_ONED:
                                    setInput(oneInputs.PHONO_1D);
                                    break;
                                case Const.IN_AUX6_ONED:
                                    setInput(oneInputs.AUX6_1D);
                                    break;
                                case Const.IN_AUX7_ONED:
                                    setInput(oneInputs.AUX7_1D);
                                    break;
                                case Const.IN_AV_ONED:
                                    setInput(oneInputs.AV_1D);
                                    break;
                                default:
                                    Log.d(TAG, "No readable input from Cyrus ONE");
                                    break;
                            }
                        }
                        sendInputChangeNotification();
                        break;


                    case Const.BT_COMMAND_BALANCE:
                        try {
                            str = new String(strByteArray, "UTF8");
                            // Written straight to the field rather than through setBalance. "10"
                            // parses to 10, and the settings balance slider moves there if it
                            // exists.
                            CyrusONEStatus.oneBalance = Integer.parseInt(str);
                            if (SettingsActivity.balanceSlider != null) {
                                SettingsActivity.balanceSlider.setProgress(getBalance());
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;


                    case Const.BT_COMMAND_SW_VER:
                        try {
                            str = new String(strByteArray, "UTF8");
                            // The raw two digits are stored first and then replaced by the dotted
                            // form, so "12" becomes "1.2".
                            CyrusONEStatus.softwareVersion = str;
                            setSoftwareVersion(str.substring(0, 1) + "." + str.substring(1));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;


                    case Const.BT_COMMAND_SERIAL:
                        try {
                            // Decodes the whole frame and keeps the characters from index 4 up to,
                            // but not including, the last one. This drops the four leading bytes
                            // and the final byte, so a ten-byte frame yields five characters.
                            str = new String(response, "UTF8");
                            setSerialNumber(str.substring(4, str.length() - 1));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;


                    // As with mute, only '0' counts as disconnected. The HPStatusChanged broadcast
                    // goes out first, then fetchVolume.
                    case Const.BT_COMMAND_HP_CONNECTED:
                        // Set HP state on model
                        if (valueByte == Const.UTF_8_ENCODED_0) {
                            setHPConnected(false);

                            sendHPChangeNotification();

                        } else {
                            setHPConnected(true);

                            sendHPChangeNotification();

                        }
                        sendVolumeNotification();
                        break;


                    case Const.BT_COMMAND_AVDIRECT:
                        // AV Direct is off only for '0', and the avDirectChanged broadcast follows
                        // in either case.
                        if (valueByte == Const.UTF_8_ENCODED_0) {
                            setAvDirect(false);
                        } else {
                            setAvDirect(true);
                        }
                        sendAVDirectChange();
                        break;


                    case Const.BT_COMMAND_HASDAC:
                        if (valueByte == Const.UTF_8_ENCODED_0) {
                            setHasDAC(false);
                        } else {
                            setHasDAC(true);
                        }
                        sendDacChange();
                        break;

                    default:
                        // Unknown command letters are only logged: no state changes and nothing is
                        // broadcast.
                        Log.d(TAG, "No recognised command");
                        break;
                }
            }
        }
    }

    //==============================================================================================
    //  Method Getters / Setters
    //==============================================================================================

    public String getDeviceName() { return CyrusONEStatus.deviceBLEName; }
    public void setDeviceName(String deviceName) { CyrusONEStatus.deviceBLEName = deviceName; }

    public String getSoftwareVersion() { return CyrusONEStatus.softwareVersion; }
    public void setSoftwareVersion(String softwareVersion) { CyrusONEStatus.softwareVersion = softwareVersion; }

    public String getSerialNumber() { return CyrusONEStatus.serialNumber;}
    public void setSerialNumber(String serialNumber) { CyrusONEStatus.serialNumber = serialNumber; }

    public oneInputs getInput() { return CyrusONEStatus.oneInput; }
    public void setInput(oneInputs input) { CyrusONEStatus.oneInput = input; }

    public int getVolume() { return CyrusONEStatus.oneVolume;}
    public void setVolume(int volume) { CyrusONEStatus.oneVolume = volume; }

    public int getMaxVolume() { return CyrusONEStatus.maxVolume; }
    public void setMaxVolume(int maxVolume){ CyrusONEStatus.maxVolume = maxVolume; }

    public int getBalance() { return CyrusONEStatus.oneBalance; }
    public void setBalance(int balance) { CyrusONEStatus.oneBalance = balance; }

    public boolean getMute() { return CyrusONEStatus.oneMute; }
    public void setMute(boolean mute) { CyrusONEStatus.oneMute = mute; }

    public boolean getDeviceConnected() { return CyrusONEStatus.deviceConnected;}
    public void setDeviceConnected(boolean deviceConnected) { CyrusONEStatus.deviceConnected = deviceConnected;}

    public boolean getHPConnected() { return CyrusONEStatus.HPConnected;}
    public void setHPConnected(boolean headphones) { CyrusONEStatus.HPConnected = headphones; }

    /**
     * Scans the keys in turn and returns the first one whose value equals the argument, or null
     * when none matches. If several keys share a value, which one is returned depends on HashMap
     * iteration order.
     */
    public String getMapKey(String value){
        Iterator<String> iterator = volMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (volMap.get(key).equals(value)) {
                return key;
            }
        }
        return null;
    }

    public boolean getHasDAC() { return CyrusONEStatus.hasDAC; }
    /**
     * Changing this flag alters how later input codes are decoded in processPeripheralData.
     */
    public void setHasDAC(boolean hasDAC) { CyrusONEStatus.hasDAC = hasDAC; }

    public boolean getAvDirect() { return CyrusONEStatus.avDirectMode; }
    public void setAvDirect(boolean avDirect) { CyrusONEStatus.avDirectMode = avDirect; }


    //==============================================================================================
    //  Broadcast methods dependent on changes to different settings
    //==============================================================================================

    private void sendVolumeNotification(){
        // Receivers match on the action text, so they have to register with exactly the same
        // string. LocalBroadcastManager delivers these broadcasts only inside the app process.
        Intent intent = new Intent("fetchVolume");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendInputChangeNotification(){
        Intent intent = new Intent("inputChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendHPChangeNotification(){
        Intent intent = new Intent("HPStatusChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDacChange(){
        Intent intent = new Intent("hasDACComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendAVDirectChange(){
        Intent intent = new Intent("avDirectChanged");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

}
