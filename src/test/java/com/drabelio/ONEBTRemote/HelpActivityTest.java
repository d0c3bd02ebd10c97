/*
 * Walks the help screen reached from settings: each tapped row shows its own text in one shared
 * view and turns its arrow to 90 degrees while the row tapped before goes back to 0, and a right
 * swipe ends the screen.
 */
package com.drabelio.ONEBTRemote;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Amplifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Help, opened from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void eachRowShowsItsTextAndTurnsOnlyItsArrow() {
        new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01").switchOn();
        SettingsActivity settings = AppFlow.settings();
        settings.findViewById(R.id.stuckBoxLayout).performClick();
        HelpActivity help = AppFlow.next(settings, HelpActivity.class).get();
        TextView helpText = (TextView) help.findViewById(R.id.helpText);
        // Hidden until a row is tapped.
        assertEquals(View.INVISIBLE, helpText.getVisibility());

        help.findViewById(R.id.appUsageBoxLayout).performClick();
        assertEquals(View.VISIBLE, helpText.getVisibility());
        assertEquals(help.getString(R.string.appUsageHelp), helpText.getText().toString());
        assertEquals(90f, help.findViewById(R.id.appUsageArrow).getRotation(), 0f);

        help.findViewById(R.id.contactLayout).performClick();
        assertEquals(help.getString(R.string.contactUsHelp), helpText.getText().toString());
        assertEquals(90f, help.findViewById(R.id.contactArrow).getRotation(), 0f);
        // Tapping another row turns the earlier arrow back.
        assertEquals(0f, help.findViewById(R.id.appUsageArrow).getRotation(), 0f);

        help.findViewById(R.id.deviceConnectBoxLayout).performClick();
        assertEquals(help.getString(R.string.noConnectHelp), helpText.getText().toString());
        assertEquals(0f, help.findViewById(R.id.contactArrow).getRotation(), 0f);

        ViewGroup background = (ViewGroup) help.findViewById(R.id.helpBackground);
        Rect text = new Rect();
        helpText.getDrawingRect(text);
        // Converts the text's bounds into the background's coordinates so the swipe runs across
        // the help text itself; the screen must close even from there.
        background.offsetDescendantRectToMyCoords(helpText, text);
        AppFlow.swipeRight(background, text.centerY());
        assertTrue(help.isFinishing());
    }
}
