/*
 * Gives every service subclass the same binding steps. bind looks up the GATT service and, when it
 * has the notifications characteristic, registers an internal listener and queues the switch-on.
 * When the descriptor write for that characteristic reports back, each ServiceListener hears
 * whether it worked. unbind removes the internal listener and forgets the service.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

/**
 * Base of the module's GATT services. Binding takes the GATT service that getUUID() names and
 * turns on notifications of getNotificationsCharacteristicUUID(); the service's listeners hear
 * through onNotificationsEnabled when that is done.
 */
public abstract class LEService {

    protected static final UUID MELODY_SERVICE_UUID = UUID.fromString("bc2f4cc6-aaef-4351-9034-d66268e328f0");

    protected BluetoothLeService mBluetoothLeService;
    protected BluetoothGattService mGattService;

    private BLEListener notificationsListener = new BLEListener() {
        @Override
        protected void onNotificationsEnabled(BluetoothGattDescriptor descriptor, int status, boolean enabled) {
            // Every service registers with the same BluetoothLeService, so this filters out other
            // services' descriptors and any disable writes.
            if (enabled && descriptor.getCharacteristic().getUuid().equals(getNotificationsCharacteristicUUID())) {
                for (ServiceListener l : getListeners()) {
                    // A failed write still reaches the listeners, as false.
                    l.onNotificationsEnabled(status == BluetoothGatt.GATT_SUCCESS);
                }
            }
        }
    };

    protected static UUID getFullUuid(String shortUuid) {
        return GattActionQueue.getFullUuid(shortUuid);
    }

    /**
     * Two hex digits a byte, e.g. {0x0a, 0xff} gives "0AFF".
     */
    protected static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatter prints a byte under %X as unsigned, so -1 gives FF, not FFFFFFFF.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    protected abstract UUID getUUID();

    protected abstract UUID getNotificationsCharacteristicUUID();

    protected abstract List<? extends ServiceListener> getListeners();

    protected void bind(BluetoothLeService bluetoothLeService) {
        mBluetoothLeService = bluetoothLeService;
        mGattService = bluetoothLeService.getGattService(getUUID());
        UUID notificationsUuid = getNotificationsCharacteristicUUID();
        // Without the service or a notifications UUID, nothing is registered, and the listeners
        // never hear onNotificationsEnabled.
        if (mGattService != null && notificationsUuid != null) {
            BluetoothGattCharacteristic c = mGattService.getCharacteristic(notificationsUuid);
            if (c != null) {
                // Registered before the write is queued so the result is heard; registerListener
                // skips duplicates, so binding again adds no second copy.
                bluetoothLeService.registerListener(notificationsListener);
                bluetoothLeService.setCharacteristicNotification(c, true);
            }
        }
    }

    protected void unbind() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.unregisterListener(notificationsListener);
        }
        // Cleared after the listener is removed, so a later bind starts from nothing.
        mBluetoothLeService = null;
        mGattService = null;
    }
}
