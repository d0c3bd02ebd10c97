/*
 * Drives MainControlActivity through AppFlow against an Amplifier that records each frame it
 * receives and keeps its own volume, mute, input and brightness. Each test switches the unit on,
 * goes from the launcher to the control screen, acts on a control, idles the main looper, and
 * checks both the frames and the screen. The slider, mute button and model are read through static
 * fields on MainControlActivity.
 */
package com.drabelio.ONEBTRemote;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.Amplifier;

import static com.drabelio.ONEBTRemote.AppFlow.idle;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The control screen against the stand-in amplifier.
 */
@RunWith(RobolectricTestRunner.class)
public class MainControlActivityTest {

    /**
     * A fresh unit per test, since JUnit makes a new instance for each test.
     */
    private final Amplifier amp = new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01");

    private static ImageButton button(MainControlActivity control, int id) {
        return (ImageButton) control.findViewById(id);
    }

    /** The frames the unit received after the fetch. */
    private List<String> sent() {
        // Drops the first frame, the fetch sent on connecting; with no frames at all subList(1, 0)
        // throws.
        return amp.getFrames().subList(1, amp.getFrames().size());
    }

    @Test
    public void connectingFetchesAndShowsTheUnitsState() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();

        // The first frame is the state fetch; the checks after it are what the screen draws from
        // the reply.
        assertEquals("@+F11%", amp.getFrames().get(0));
        assertEquals(30, MainControlActivity.volControlSlider.getProgress());
        assertEquals(60, MainControlActivity.volControlSlider.getMax());
        assertNull(MainControlActivity.toggleMuteButton.getColorFilter());
        // Input one is tinted as selected and input two is not; six inputs show and the seventh
        // stays hidden without a DAC.
        assertNotNull(button(control, R.id.btnOne).getColorFilter());
        assertNull(button(control, R.id.btnTwo).getColorFilter());
        assertEquals(View.VISIBLE, button(control, R.id.btnSix).getVisibility());
        assertEquals(View.GONE, button(control, R.id.btnSeven).getVisibility());
        assertEquals("2.0", MainControlActivity.CyrusONE.getSoftwareVersion());
    }

    @Test
    public void sliderAndButtonsSetTheVolumeWithThrottledSends() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();
        SeekBar slider = MainControlActivity.volControlSlider;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();

        drag.onStartTrackingTouch(slider);
        // Two changes inside one throttle period, then idle and release: the unit gets one frame
        // for 40 and one for 45, and ends at 45 with the slider matching.
        drag.onProgressChanged(slider, 40, true);
        drag.onProgressChanged(slider, 45, true);
        idle(Const.SLIDER_SEND_DATA_TIME_DELAY);
        drag.onStopTrackingTouch(slider);
        idle(Const.SLIDER_SEND_DATA_TIME_DELAY);
        assertEquals(asList("@+V240%", "@+V245%"), sent());
        assertEquals(45, amp.getVolume());
        assertEquals(45, slider.getProgress());

        // Each button steps one: 45 up to 46, then two down to 44, and the slider follows the
        // reply.
        control.findViewById(R.id.volumeUpButton).performClick();
        idle(0);
        assertEquals(46, amp.getVolume());
        control.findViewById(R.id.volumeDownButton).performClick();
        control.findViewById(R.id.volumeDownButton).performClick();
        idle(0);
        assertEquals(44, slider.getProgress());

        // A touch and release with no change must leave the unit at 44.
        drag.onStartTrackingTouch(slider);
        drag.onStopTrackingTouch(slider);
        idle(Const.SLIDER_SEND_DATA_TIME_DELAY);
        assertEquals(44, amp.getVolume());
    }

    @Test
    public void muteButtonTogglesAndIsTintedByTheReply() {
        amp.switchOn();
        AppFlow.control();

        // The tint follows the unit's reply: set once muted, cleared once unmuted, with the two
        // frames checked below.
        MainControlActivity.toggleMuteButton.performClick();
        idle(0);
        assertTrue(amp.isMuted());
        assertNotNull(MainControlActivity.toggleMuteButton.getColorFilter());

        MainControlActivity.toggleMuteButton.performClick();
        idle(0);
        assertEquals(asList("@+M11%", "@+M10%"), sent());
        assertNull(MainControlActivity.toggleMuteButton.getColorFilter());
    }

    @Test
    public void inputButtonSelectsTheInputAndTheReplyMarksIt() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();

        // The frame goes out and the reply moves the tint from input one to input three.
        button(control, R.id.btnThree).performClick();
        idle(0);
        assertEquals('3', amp.getInput());
        assertNotNull(button(control, R.id.btnThree).getColorFilter());
        assertNull(button(control, R.id.btnOne).getColorFilter());
    }

    @Test
    public void aUnitWithADacHasEightInputs() {
        // With a DAC the eighth button shows and the seventh gets its own drawable; selecting it
        // gives the model AUX7_1D.
        amp.setDac(true);
        amp.switchOn();
        MainControlActivity control = AppFlow.control();

        assertEquals(View.VISIBLE, button(control, R.id.btnEight).getVisibility());
        assertEquals(R.drawable.input_seven, shadowOf(button(control, R.id.btnSeven).getDrawable()).getCreatedFromResId());
        button(control, R.id.btnSeven).performClick();
        idle(0);
        assertEquals('7', amp.getInput());
        assertEquals(MainControlActivity.CyrusONE.getInput(), CyrusONEModel.oneInputs.AUX7_1D);
        assertNotNull(button(control, R.id.btnSeven).getColorFilter());
    }

    @Test
    public void brightnessButtonsStepTheDisplay() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();

        // Down then up: the unit goes from 5 to 4 and back to 5.
        control.findViewById(R.id.brightnessDownButton).performClick();
        idle(0);
        assertEquals(4, amp.getBrightness());
        control.findViewById(R.id.brightnessUpButton).performClick();
        idle(0);
        assertEquals(asList("@+B1-%", "@+B1+%"), sent());
        assertEquals(5, amp.getBrightness());
    }

    @Test
    public void remoteCommandRepliesShowInTheResponseField() {
        amp.switchOn();
        MainControlActivity control = AppFlow.control();

        control.findViewById(R.id.remoteCommandsButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first tap, with the field empty, must neither close the dialog nor add to the
        // response, which ends up holding only the reply to AT.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) dialog.findViewById(R.id.remoteCommandSendEditText)).setText("AT");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);

        assertEquals("OK\n", ((EditText) dialog.findViewById(R.id.remoteCommandResponseEditText)).getText().toString());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void maxVolumeSetInSettingsBoundsTheSlider() {
        amp.switchOn();
        // Kept as a controller so the control screen can be stopped while settings is open and
        // restarted afterwards, as Android would.
        ActivityController<MainControlActivity> control = AppFlow.connect(AppFlow.scan(), 0);
        control.get().findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = AppFlow.next(control.get(), SettingsActivity.class).get();
        control.pause().stop();

        SeekBar maxVolume = (SeekBar) settings.findViewById(R.id.maxVolSeekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(maxVolume).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(maxVolume);
        // Max set to 50 between touch start and stop, as a drag would.
        maxVolume.setProgress(50);
        drag.onStopTrackingTouch(maxVolume);
        settings.findViewById(R.id.backButtonSettings).performClick();
        control.restart().start().resume();

        // Back on the control screen the slider's max is the new 50 and the volume stays at 30.
        assertEquals(50, MainControlActivity.volControlSlider.getMax());
        assertEquals(30, MainControlActivity.volControlSlider.getProgress());
    }
}
