/*
 * Exchanges raw bytes with the peripheral over one data characteristic of the MELODY_SERVICE_UUID
 * service. After bind registers dataBLEListener with BluetoothLeService, each change of that
 * characteristic is passed to every registered Listener. send splits outgoing bytes into writes no
 * longer than the negotiated MTU minus 3. unbind detaches the listener before the base class
 * unbinds.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Data service
 */
public class DataService extends LEService {
    protected static final UUID CHAR_UUID_DATA = UUID.fromString("06d1e5e7-79ad-4a71-8faa-373789f7d93c");

    protected List<Listener> listeners = new ArrayList<Listener>();

    public interface Listener extends ServiceListener {
        void onReceived(byte[] data);
    }

    /**
     * The UUID check drops changes of other characteristics that reach this listener, so
     * Listener.onReceived only ever sees data-characteristic values.
     */
    private BLEListener dataBLEListener = new BLEListener() {

        @Override
        protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(CHAR_UUID_DATA)) {
                for (Listener l : listeners) {
                    l.onReceived(characteristic.getValue());
                }
            }
        }
    };

    @Override
    protected void bind(BluetoothLeService bluetoothLeService) {
        super.bind(bluetoothLeService);
        bluetoothLeService.registerListener(dataBLEListener);
    }

    @Override
    protected void unbind() {
        // Does nothing when never bound, so the base unbind runs only while mBluetoothLeService is
        // set.
        if (this.mBluetoothLeService != null) {
            this.mBluetoothLeService.unregisterListener(dataBLEListener);
            super.unbind();
        }
    }

    public int getMtu() {
        return this.mBluetoothLeService.getNegotiatedMtu();
    }

    /**
     * Does nothing if the GATT service or the data characteristic is missing. Chunks go to
     * writeCharacteristic in order. For example, with an MTU of 23, maxLength is 20, so 45 bytes
     * go out as 20, 20 and 5 bytes, taken from offsets 0, 20 and 40.
     */
    public void send(byte[] data) {
        if (this.mGattService != null) {
            BluetoothGattCharacteristic c = this.mGattService.getCharacteristic(CHAR_UUID_DATA);
            if (c != null) {
                // Check length of data to send - mtu - 3 for header
                int length = 0;
                int dataLeft = data.length;
                int maxLength = this.getMtu() - 3;

                while (dataLeft > 0) {
                    byte[] chunk;
                    if (dataLeft > maxLength) {
                        length = maxLength;
                    } else {
                        length = dataLeft;
                    }
                    chunk = Arrays.copyOfRange(data, data.length - dataLeft, data.length - dataLeft + length);
                    this.mBluetoothLeService.writeCharacteristic(c, chunk);
                    dataLeft -= length;
                }
            }
        }
    }

    @Override
    protected UUID getUUID() {
        return MELODY_SERVICE_UUID;
    }

    @Override
    protected UUID getNotificationsCharacteristicUUID() {
        return CHAR_UUID_DATA;
    }

    @Override
    protected List<? extends ServiceListener> getListeners() {
        return this.listeners;
    }

    public void registerListener(Listener listener) {
        // Null and duplicates are ignored, so each listener is called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        List<? extends ServiceListener> listeners = getListeners();
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
}
