/*
 * Serialises GATT operations so that only one is outstanding at a time. add runs an action at once
 * when idle, otherwise appends it to a queue; executeAction marks the queue busy and posts the
 * action's execute to the Handler. The busy flag clears only when actionFinished is called, which
 * then starts the next queued action, so callers must call it once each operation's callback
 * arrives or the queue stalls. The nested GattAction subclasses each wrap one call on
 * BluetoothGatt.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.util.Log;

import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

class GattActionQueue {
    private static final String TAG = GattActionQueue.class.getSimpleName();

    /**
     * Client characteristic configuration descriptor, whose value switches notifications or
     * indications on and off.
     */
    public static final UUID UUID_CLIENT_CHAR_CONFIG = getFullUuid("2902");

    /**
     * True from the moment an action is posted until actionFinished; while set, add only queues.
     */
    private boolean actionInProgress;

    private Handler mHandler;

    private Queue<GattAction> queue = new ConcurrentLinkedQueue<GattActionQueue.GattAction>();

    private final BluetoothGatt mGatt;

    public GattActionQueue(BluetoothGatt gatt, Handler h) {
        this.mGatt = gatt;
        this.mHandler = h;
    }

    public void flush() {
        queue.clear();
        actionInProgress = false;
    }

    /**
     * Expands a 4-character 16-bit ID with the Bluetooth base UUID, e.g. "2902" becomes
     * 00002902-0000-1000-8000-00805f9b34fb; any other length returns null.
     */
    public static UUID getFullUuid(String shortUuid) {
        if (shortUuid.length() != 4) {
            return null;
        } else {
            return UUID.fromString(String.format("0000%s-0000-1000-8000-00805f9b34fb", shortUuid));
        }
    }

    public void add(GattAction action) {
        if (!actionInProgress) {
            executeAction(action);
        } else {
            queue.add(action);
        }
    }

    /**
     * Actions without a characteristic, other than disconnect, are skipped by calling
     * actionFinished, which moves straight to the next queued one. Running execute through the
     * Handler keeps GATT calls on the Handler's thread.
     */
    private void executeAction(GattAction action) {
        if (action instanceof DisconnectGattAction || action.characteristic != null) {
            // Set before posting so an add arriving before execute runs is queued rather than
            // started alongside.
            actionInProgress = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    action.execute(mGatt);
                    // Without the descriptor no GATT operation started, so no callback finishes it.
                    if (action instanceof EnableIndicationGattAction && !isNotifiable(action.characteristic)) {
                        actionFinished();
                    }
                }
            });
        } else {
            actionFinished();
        }
    }

    /**
     * queue.remove throws on an empty queue; that case is caught and leaves the queue idle.
     */
    public void actionFinished() {
        actionInProgress = false;
        try {
            executeAction(queue.remove());
        } catch (NoSuchElementException e) {
            Log.d(TAG, "Nothing to do...");
        }
    }

    /**
     * True when the characteristic carries the configuration descriptor that the enable and
     * disable actions write.
     */
    private static boolean isNotifiable(BluetoothGattCharacteristic c) {
        return c != null && c.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG) != null;
    }

    public static abstract class GattAction {
        protected final BluetoothGattCharacteristic characteristic;
        protected final byte[] value;

        public GattAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        abstract void execute(BluetoothGatt g);
    }

    public static class EnableNotificationGattAction extends GattAction {
        public EnableNotificationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt g) {
            g.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
    }

    public static class DisableNotificationGattAction extends GattAction {

        public DisableNotificationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt g) {
            g.setCharacteristicNotification(characteristic, false);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG);
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(descriptor);
        }
    }

    /**
     * Unlike the notification actions, it checks for the descriptor first and writes nothing when
     * it is absent; executeAction then finishes the action itself.
     */
    public static class EnableIndicationGattAction extends GattAction {
        public EnableIndicationGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt g) {
            g.setCharacteristicNotification(this.characteristic, true);
            if (GattActionQueue.isNotifiable(this.characteristic)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattActionQueue.UUID_CLIENT_CHAR_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
        }
    }

    public static class WriteGattAction extends GattAction {
        public WriteGattAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            super(characteristic, value);
        }

        /**
         * Reads the value the characteristic holds now; execute sets that value again right before
         * writing.
         */
        public WriteGattAction(BluetoothGattCharacteristic characteristicWithValue) {
            super(characteristicWithValue, characteristicWithValue.getValue());
        }

        @Override
        void execute(BluetoothGatt g) {
            // Setting the value inside execute lets one characteristic object serve several queued
            // writes with different values.
            characteristic.setValue(value);
            g.writeCharacteristic(characteristic);
        }
    }

    public static class ReadGattAction extends GattAction {
        public ReadGattAction(BluetoothGattCharacteristic characteristic) {
            super(characteristic, null);
        }

        @Override
        void execute(BluetoothGatt g) {
            g.readCharacteristic(characteristic);
        }
    }

    /**
     * Has no characteristic; executeAction lets it through by its type.
     */
    public static class DisconnectGattAction extends GattAction {
        public DisconnectGattAction() {
            super(null, null);
        }

        @Override
        void execute(BluetoothGatt g) {
            g.disconnect();
        }
    }
}
