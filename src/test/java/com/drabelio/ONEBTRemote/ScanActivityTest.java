/*
 * Checks, under Robolectric, the launcher's scan list, the step from a tapped row to the control
 * and settings screens, and what happens when the link drops. Each test switches on standin
 * Amplifier units first and opens the scan through AppFlow. It then reads list rows, static fields
 * or the next Intent the activity started. Tests call idle before reading any result that only
 * shows up later.
 */
package com.drabelio.ONEBTRemote;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmezo.melodysmart.ONEBTRemote.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Amplifier;

import static com.drabelio.ONEBTRemote.AppFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking the amplifier on the launcher, and losing the link.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /**
     * Asks the adapter for a fresh row view and reads its device_name text. Passing null means no
     * recycled view is reused, and row is zero-based.
     */
    private static String rowText(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void unitsFoundAreListedOnceByName() {
        new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01").switchOn();
        // A unit with a null name still gets a row, which shows the noDeviceName string.
        new Amplifier(null, "20:FA:BB:00:00:02").switchOn();
        ScanActivity scan = AppFlow.scan();
        idle(1000);

        ListView list = (ListView) scan.findViewById(R.id.deviceList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("CYRUS ONE", rowText(list, 0));
        assertEquals(scan.getString(R.string.noDeviceName), rowText(list, 1));
        // The progress bar is still shown, so the scan is still running after idle(1000).
        assertEquals(View.VISIBLE, scan.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void tappedUnitIsConnectedAndNamedOnTheControlScreen() {
        new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01").switchOn();
        Amplifier living = new Amplifier("ONE LIVING", "20:FA:BB:00:00:02");
        living.switchOn();
        ScanActivity scan = AppFlow.scan();

        // Row 1 is the second unit switched on, ONE LIVING. Its name must reach both the static
        // connectedDeviceName and the CyrusONE model.
        AppFlow.connect(scan, 1);
        assertTrue(living.isConnected());
        assertEquals("ONE LIVING", ScanActivity.connectedDeviceName);
        assertEquals("ONE LIVING", MainControlActivity.CyrusONE.getDeviceName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("ID: ONE LIVING", ((TextView) settings.findViewById(R.id.deviceBleId)).getText().toString());
    }

    @Test
    public void aUnitCanBeChosenAgainAfterGoingBack() {
        new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01").switchOn();
        ScanActivity scan = AppFlow.scan();
        // The control screen is finished at once. The test passes if connecting to the same row
        // again, from the same scan screen, throws nothing.
        AppFlow.connect(scan, 0).get().finish();

        AppFlow.connect(scan, 0);
    }

    @Test
    public void aScanThatFindsNoneShowsTheNoDevicesText() {
        // No unit is switched on here, so the adapter is enabled by hand. A screen opened without
        // this asks to turn Bluetooth on, as bluetoothOffAsksTheUserToTurnItOn shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanActivity scan = AppFlow.scan();
        // idle(10000) lets the scan run to its end with nothing found.
        idle(10000);

        assertEquals(View.VISIBLE, scan.findViewById(R.id.noDevicesText).getVisibility());
        assertEquals(View.INVISIBLE, scan.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void bluetoothOffAsksTheUserToTurnItOn() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(scan).getNextStartedActivity().getAction());
    }

    @Test
    public void helpTextOpensHelp() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Drops the enable request started at setup, so the next Intent read is the one the click
        // started.
        shadowOf(scan).getNextStartedActivity();
        scan.findViewById(R.id.textView).performClick();

        assertEquals(HelpActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUnitSwitchedOffClosesTheControlScreen() {
        Amplifier amp = new Amplifier("CYRUS ONE", "20:FA:BB:00:00:01");
        amp.switchOn();
        MainControlActivity control = AppFlow.control();
        assertFalse(control.isFinishing());

        amp.dropLink();
        idle(0);
        assertTrue(control.isFinishing());
        Intent back = shadowOf(control).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), back.getComponent().getClassName());
        // The return Intent must carry FLAG_ACTIVITY_CLEAR_TOP. It is checked as a bit mask, so
        // other flags may be set too.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
