/*
 * Holds the constants shared across the remote. These are the screen counter values stepped
 * through by AVDirectActivity, the byte codes for inputs, message framing and commands on the
 * Bluetooth link, and the colours and slider delays used by the control screens.
 */
package com.drabelio.ONEBTRemote;

import android.graphics.Color;

public class Const {
    // Screen numbers
    public static final int SCREEN_ONE = 1;
    public static final int SCREEN_TWO = 2;
    public static final int SCREEN_FIN = 3;
    /**
     * When the counter reaches this value, AVDirectActivity opens its confirmation dialog instead
     * of changing text.
     */
    public static final int SCREEN_CONFIRM = 4;

    // UTF_8 Encoded characters for comparisons
    public static final byte UTF_8_ENCODED_0 = 0x30;
    public static final byte UTF_8_ENCODED_1 = 0x31;
    public static final byte UTF_8_ENCODED_2 = 0x32;
    public static final byte UTF_8_ENCODED_3 = 0x33;
    public static final byte UTF_8_ENCODED_4 = 0x34;
    public static final byte UTF_8_ENCODED_5 = 0x35;
    public static final byte UTF_8_ENCODED_6 = 0x36;
    public static final byte UTF_8_ENCODED_7 = 0x37;
    public static final byte UTF_8_ENCODED_8 = 0x38;

    /**
     * Input codes for a unit without a DAC. They share byte values with the _ONED set below, and
     * CyrusONEModel chooses the table from its hasDAC flag, so 0x33 means input three here but
     * optical there.
     */
    public static final byte IN_BT = 0x31;
    public static final byte IN_PHONO = 0x32;
    public static final byte IN_AUX3 = 0x33;
    public static final byte IN_AUX4 = 0x34;
    public static final byte IN_AUX5 = 0x35;
    public static final byte IN_AV = 0x36;

    public static final byte IN_BT_ONED = 0x31;
    public static final byte IN_USBB_ONED = 0x32;
    public static final byte IN_OPTICAL_ONED = 0x33;
    public static final byte IN_SPDIF_ONED = 0x34;
    public static final byte IN_PHONO_ONED = 0x35;
    public static final byte IN_AUX6_ONED = 0x36;
    public static final byte IN_AUX7_ONED = 0x37;
    public static final byte IN_AV_ONED = 0x38;

    // Main Bluetooth commands and codes
    public static final byte BT_MESSAGE_START = 0x40;            // @
    /**
     * Second byte of every outgoing frame; AVDirectActivity.sendData writes '@' and then this '+'
     * before the payload.
     */
    public static final byte BT_MESSAGE_RAND_CHAR = 0x2b;        // +
    public static final byte BT_MESSAGE_END = 0x25;              // %

    /**
     * Command letters. CyrusONEModel reads the command from byte 2 of a received frame and the
     * value from byte 4.
     */
    public static final byte BT_COMMAND_VOLUME = 0x56;           // V
    public static final byte BT_COMMAND_MUTE = 0x4d;             // M
    public static final byte BT_COMMAND_INPUT = 0x49;            // I
    public static final byte BT_COMMAND_BALANCE = 0x58;          // X
    public static final byte BT_COMMAND_SW_VER = 0x54;           // T
    public static final byte BT_COMMAND_SERIAL = 0x53;           // S
    public static final byte BT_COMMAND_FETCH = 0x46;            // F
    public static final byte BT_COMMAND_HP_CONNECTED = 0x48;     // H
    public static final byte BT_COMMAND_BRIGHTNESS = 0x42;       // B
    public static final byte BT_COMMAND_HASDAC = 0x44;           // D
    public static final byte BT_COMMAND_AVDIRECT = 0x41;         // A

    /**
     * Has the same byte value as BT_MESSAGE_RAND_CHAR; which meaning applies depends on the
     * position in the frame.
     */
    public static final byte BT_BRIGHTNESS_UP = 0x2b;            // +
    public static final byte BT_BRIGHTNESS_DOWN = 0x2d;          // -

    public static final String YELLOW_SEEKBAR_COLOUR = "#f7e400";
    public static final String GRAY_TEXT_STRING_COLOUR = "#c0c0c0";

    /**
     * Same colour as YELLOW_SEEKBAR_COLOUR, packed as an int: 247, 228 and 0 are 0xf7, 0xe4 and
     * 0x00. CyrusONEModel uses it to tint the mute button while muted.
     */
    public static final int BUTTON_YELLOW_COLOUR = Color.argb(255, 247, 228, 0);
    /**
     * An alpha of 125 out of 255 makes this tint roughly half transparent.
     */
    public static final int BUTTON_SHADED_WHITE_COLOUR = Color.argb(125, 33, 38, 46);

    public final static int SLIDER_SEND_DATA_TIME_DELAY = 250;
    public final static int SLIDER_RESET_DELAY = 1000;

}
