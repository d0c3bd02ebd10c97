package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * Receives the events of {@link BluetoothLeService}. Every callback is empty, so a listener
 * overrides only the ones it needs.
 */
abstract class BLEListener {

    protected void onDeviceConnected() {}

    protected void onDeviceDisconnected(BLEError error) {}

    protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {}

    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {}

    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {}

    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {}

    protected void onNotificationsEnabled(BluetoothGattDescriptor descriptor, int status, boolean enabled) {}
}
