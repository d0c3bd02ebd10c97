/*
 * Drives SettingsActivity and AVDirectActivity, opened through AppFlow or from the control screen.
 * They run against a standin Amplifier named CYRUS ONE, which each test configures and switches
 * on. Tests check the labels filled from the unit, the balance and max-volume sliders, and the
 * frames those sliders send after SLIDER_SEND_DATA_TIME_DELAY. They also cover the headphone lock,
 * disconnect and swipe, and the AV Direct flow that depends on the unit's software version. Frames
 * the unit received are read from getFrames, with the newest at the end of the list.
 */
package com.drabelio.ONEBTRemote;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Amplifier;

import static com.drabelio.ONEBTRemote.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen and AV Direct, opened from the control screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Each test gets a new unit, since JUnit builds a new instance for each test method. Setters
     * are called before switchOn.
     */
    private final Amplifier amp = new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01");

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheUnitsDetails() {
        amp.setSoftwareVersion("2.1");
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();

        assertEquals("ID: CYRUS ONE", text(settings, R.id.deviceBleId));
        assertEquals("S/N: CF2HB", text(settings, R.id.deviceSerialNo));
        assertEquals("SW/V: 2.1", text(settings, R.id.oneSoftwareVer));
        // The app version label is the appVerNo string with the version appended after a space.
        assertEquals(settings.getString(R.string.appVerNo) + " 1.4", text(settings, R.id.appVerNo));
    }

    @Test
    public void balanceDragShowsTheSideAndSendsIt() {
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();
        SeekBar slider = (SeekBar) settings.findViewById(R.id.balanceControlSlider);
        // The listener is taken from the shadow and called by hand, so each drag step is fed as a
        // user change, with fromUser true.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();

        drag.onStartTrackingTouch(slider);
        drag.onProgressChanged(slider, 7, true);
        // Position 10 is the centre. Positions 7 and 13 are three steps either side, and both read
        // 30 with the side named.
        assertEquals("LEFT: 30", text(settings, R.id.balanceControlLabel));
        drag.onProgressChanged(slider, 13, true);
        assertEquals("RIGHT: 30", text(settings, R.id.balanceControlLabel));
        drag.onProgressChanged(slider, 10, true);
        assertEquals("CENTERED", text(settings, R.id.balanceControlLabel));
        // After the send delay the unit holds 7, the first position of this drag, not the later 13
        // or 10.
        idle(Const.SLIDER_SEND_DATA_TIME_DELAY);
        assertEquals(7, amp.getBalance());

        drag.onProgressChanged(slider, 12, true);
        drag.onStopTrackingTouch(slider);
        idle(Const.SLIDER_SEND_DATA_TIME_DELAY);
        // Once tracking stops and the delay passes, the last frame is the one for position 12 and
        // the label goes back to the settingsSoundBalance title.
        assertEquals("@+X212%", amp.getFrames().get(amp.getFrames().size() - 1));
        assertEquals(12, amp.getBalance());
        assertEquals(settings.getString(R.string.settingsSoundBalance), text(settings, R.id.balanceControlLabel));
    }

    @Test
    public void touchingTheSlidersWithoutMovingThemKeepsTheirValues() {
        amp.setBalance(7);
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();

        // Both sliders get a touch start and stop with no progress change in between.
        for (int id : new int[]{R.id.balanceControlSlider, R.id.maxVolSeekBar}) {
            SeekBar slider = (SeekBar) settings.findViewById(id);
            shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
            shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        }
        idle(Const.SLIDER_SEND_DATA_TIME_DELAY);
        assertEquals("@+X207%", amp.getFrames().get(amp.getFrames().size() - 1));
        // Reads the Max_Volume preference with -1 as default, so a missing key fails the check
        // instead of matching.
        assertEquals(60, settings.getSharedPreferences(SettingsActivity.MAX_VOLUME_SHAREDPREF, 0).getInt("Max_Volume", -1));
    }

    @Test
    public void headphonesDisableTheBalance() {
        // With headphones reported, the balance slider is disabled on open and a toast says why.
        amp.setHeadphones(true);
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();

        assertFalse(settings.findViewById(R.id.balanceControlSlider).isEnabled());
        assertEquals("Balance is disabled while headphones are connected.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClosedSettingsScreenNoLongerHearsTheModel() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();
        control.findViewById(R.id.settingsButton).performClick();
        // The screen is taken through pause, stop and destroy before the model receives @+A11%,
        // the frame that turns AV Direct on in the last test. The status text stays Off, which
        // shows the destroyed screen took no update.
        SettingsActivity settings = AppFlow.next(control, SettingsActivity.class).pause().stop().destroy().get();

        MainControlActivity.CyrusONE.processPeripheralData("@+A11%".getBytes());
        idle(0);
        assertEquals(settings.getString(R.string.avDirectClickableStatusTextOff), text(settings, R.id.avDirectStatusText));
    }

    @Test
    public void disconnectDropsTheLinkAndClosesTheScreens() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();
        control.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = AppFlow.next(control, SettingsActivity.class).get();

        settings.findViewById(R.id.disconnectButton).performClick();
        // One click must drop the link and finish both this screen and the control screen under
        // it.
        idle(0);
        assertFalse(amp.isConnected());
        assertTrue(settings.isFinishing());
        assertTrue(control.isFinishing());
    }

    @Test
    public void swipeRightCloses() {
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();

        AppFlow.swipeRight(settings.findViewById(R.id.settingsLayout));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void avDirectNeedsSoftwareTwo() {
        amp.setSoftwareVersion("1.2");
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();

        // With software 1.2, a click shows the firmware dialog instead of opening
        // AVDirectActivity, and the unit is not switched to AV Direct.
        settings.findViewById(R.id.avDirectBoxLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Out of date firmware", shadowOf(dialog).getTitle().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.avDirectStatusText).getVisibility());
        assertFalse(amp.isAvDirect());
        // Closed here, so the screen's own timer finds it closed whenever it fires.
        dialog.dismiss();
    }

    @Test
    public void avDirectIsTurnedOnThroughItsScreensAndOffThroughTheDialog() {
        amp.switchOn();
        SettingsActivity settings = AppFlow.settings();
        assertEquals(settings.getString(R.string.avDirectClickableStatusTextOff), text(settings, R.id.avDirectStatusText));

        settings.findViewById(R.id.avDirectBoxLayout).performClick();
        AVDirectActivity avDirect = AppFlow.next(settings, AVDirectActivity.class).get();
        for (int i = 0; i < 3; i++) {
            // Three ACTION_DOWN touches on the next button step through the AV Direct screens.
            // They end in a confirm dialog whose positive button sends the frame.
            avDirect.findViewById(R.id.nextButtonText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("@+A11%", amp.getFrames().get(amp.getFrames().size() - 1));
        assertTrue(amp.isAvDirect());
        assertTrue(avDirect.isFinishing());
        assertEquals(settings.getString(R.string.avDirectClickableStatusTextOn), text(settings, R.id.avDirectStatusText));

        // A second click on the box, with AV Direct on, shows the disable dialog. Its positive
        // button turns the mode off on the unit and sets the status text back to Off.
        settings.findViewById(R.id.avDirectBoxLayout).performClick();
        assertEquals("Disable AV Direct Mode?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(amp.isAvDirect());
        assertEquals(settings.getString(R.string.avDirectClickableStatusTextOff), text(settings, R.id.avDirectStatusText));
    }
}
