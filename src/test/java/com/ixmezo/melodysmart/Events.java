package com.ixmezo.melodysmart;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Listens to everything MelodySmartDevice and its services tell, as one log of short lines in
 * order, and connects the device the way the app does.
 */
class Events implements MelodySmartListener, OtauListener, DataService.Listener, RemoteCommandsService.Listener,
        I2CService.Listener, DeviceInfoService.Listener {
    static final String ADDRESS = "20:FA:BB:12:34:56";

    final List<String> log = new ArrayList<>();
    DeviceDatabase.DeviceData recovered;

    /**
     * Inits the device for this test's application, connects it, waits for the unit's services and
     * starts the log afresh.
     */
    MelodySmartDevice connect() {
        MelodySmartDevice device = open();
        assertTrue(log.toString(), log.contains("connected"));
        log.clear();
        return device;
    }

    /** Inits the device for this test's application, connects it and lets the unit answer. */
    MelodySmartDevice open() {
        MelodySmartDevice device = MelodySmartDevice.getInstance();
        device.init(RuntimeEnvironment.getApplication());
        device.registerListener((MelodySmartListener) this);
        device.registerListener((OtauListener) this);
        device.connect(ADDRESS);
        idle();
        return device;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, without moving its clock, until done holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public void onDeviceConnected() { log.add("connected"); }

    public void onDeviceDisconnected(BLEError reason) { log.add("disconnected " + reason.getStatus()); }

    public void onOtauAvailable() { log.add("otau available"); }

    public void onOtauRecovery(DeviceDatabase.DeviceData data) {
        recovered = data;
        log.add("recovery " + MelodySmartDevice.toString(data.getBluetoothAddress()) + " " + data.getXtaltrim());
    }

    public void onReadRemoteRssi(int rssi) { log.add("rssi " + rssi); }

    public void onOtauFinished(OtauStatus.Result result, OtauStatus.Error error) { log.add("finished " + result + " " + error); }

    public void onOtauProgressChanged(int percent) { log.add("progress " + percent); }

    public void onDeviceVersionRead(int major, int minor, int patch) { log.add("version " + major + "." + minor + "." + patch); }

    public void onNotificationsEnabled(boolean ok) {}

    public void onReceived(byte[] data) { log.add("data " + new String(data, StandardCharsets.US_ASCII)); }

    public void handleReply(byte[] data) { log.add("reply " + new String(data, StandardCharsets.US_ASCII)); }

    public void handleReply(boolean success, byte[] bytes) { log.add("i2c " + success + " " + LEService.bytesToHex(bytes)); }

    public void onInfoRead(DeviceInfoService.INFO_TYPE info, String value) { log.add(info + " " + value); }

    public void onReadError(int status) { log.add("read error " + status); }
}
