/*
 * Carries I2C transactions over one MELODY_SERVICE_UUID characteristic. writeData and readData
 * frame a request with the device address byte, plus a length for reads, and hand it to send,
 * which writes it in a single characteristic write. Replies arrive as changes of the same
 * characteristic, and handleReply splits off a status byte and passes the rest to every Listener.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * I2C Service (Write, Read)
 */
public class I2CService extends LEService {
    private static String TAG = I2CService.class.getSimpleName();
    /**
     * OR-ed into the device address byte to mark a read request.
     */
    private static byte I2C_READ_BIT = 1; // 0b1 << 0
    protected static final UUID I2C_UUID_DATA = UUID.fromString("eb718970-adca-11e3-aca6-425861b86ab6");

    protected List<Listener> listeners = new ArrayList<Listener>();

    public interface Listener extends ServiceListener {

        void handleReply(boolean success, byte[] bytes);
    }

    private BLEListener bleListener = new BLEListener() {

        @Override
        protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().equals(I2C_UUID_DATA)) {
                handleReply(characteristic.getValue());
            }
        }
    };

    @Override
    protected void bind(BluetoothLeService bluetoothLeService) {
        super.bind(bluetoothLeService);
        bluetoothLeService.registerListener(bleListener);
    }

    @Override
    protected void unbind() {
        if (this.mBluetoothLeService != null) {
            this.mBluetoothLeService.unregisterListener(bleListener);
            super.unbind();
        }
    }

    /**
     * I2C Write register
     */
    public boolean writeData(byte[] data, byte deviceAddress) {
        boolean ok = false;
        if (data.length <= 19) { // 20 - 1 for the device address
            byte[] i2cData = new byte[data.length + 1];
            i2cData[0] = deviceAddress;
            System.arraycopy(data, 0, i2cData, 1, data.length);
            send(i2cData);
            ok = true;
        }
        return ok;
    }

    /**
     * I2C Read
     */
    public boolean readData(byte[] writePortion, byte deviceAddress, byte length) {
        boolean ok = true;
        if (length <= 19 && writePortion.length <= 18) { // 20 - 1 for address - 1 for length
            byte[] i2cData = new byte[writePortion.length + 2];
            i2cData[0] = (byte) (I2C_READ_BIT | deviceAddress);
            i2cData[1] = length;
            System.arraycopy(writePortion, 0, i2cData, 2, writePortion.length);
            send(i2cData);
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * The first byte is a status, with 0x00 meaning success, and the rest is passed on. For
     * example, 00 AB CD gives success true with AB CD, while 01 alone gives false with an empty
     * array.
     */
    private void handleReply(byte[] data) {
        String dataString = "";
        for (byte b : data) {
            dataString = dataString + String.format("%02x", b);
        }
        Log.d(TAG, "Received I2C packet: " + dataString);
        boolean success;
        byte[] returnData;
        if (data[0] == 0x00) {
            success = true;
        } else {
            success = false;
        }
        returnData = new byte[data.length - 1];
        System.arraycopy(data, 1, returnData, 0, returnData.length);
        for (Listener l : listeners) {
            l.handleReply(success, returnData);
        }
    }

    /**
     * Unlike DataService.send, it writes the whole array as one write, so the size caps in
     * writeData and readData keep each frame at 20 bytes or less.
     */
    public void send(byte[] data) {
        if (mGattService != null) {
            String dataString = "";
            for (byte b : data) {
                dataString = dataString + String.format("%02x", b);
            }
            Log.d(TAG, "Sending I2C packet : " + dataString);
            BluetoothGattCharacteristic c = mGattService.getCharacteristic(I2C_UUID_DATA);
            if (c != null) {
                mBluetoothLeService.writeCharacteristic(c, data);
            }
        }
    }

    @Override
    protected UUID getUUID() {
        return MELODY_SERVICE_UUID;
    }

    @Override
    protected UUID getNotificationsCharacteristicUUID() {
        return I2C_UUID_DATA;
    }

    @Override
    protected List<? extends ServiceListener> getListeners() {
        return this.listeners;
    }

    public void registerListener(Listener listener) {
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
