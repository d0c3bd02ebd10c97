package com.ixmezo.melodysmart;

/**
 * What {@link MelodySmartDevice} tells the app about the link and the firmware update.
 */
public interface MelodySmartListener {

    void onDeviceConnected();

    void onDeviceDisconnected(BLEError reason);

    void onOtauAvailable();

    void onOtauRecovery(DeviceDatabase.DeviceData deviceData);

    void onReadRemoteRssi(int rssi);
}
