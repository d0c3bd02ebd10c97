/*
 * Reads the standard device information characteristics of the peripheral on request and publishes
 * each result. read picks the characteristic for an INFO_TYPE and asks BluetoothLeService to read
 * it. The answer arrives later through infoBleListener, whose success path and change path both go
 * to handleResponse. handleResponse maps the UUID back to an INFO_TYPE, converts the bytes to
 * text, notifies every Listener and caches the text in the info map. bind and unbind attach and
 * detach that BLE listener.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Device information service
 */
public class DeviceInfoService extends LEService {
    /**
     * Short 16-bit identifiers, expanded to full UUIDs by LEService.getFullUuid.
     */
    protected static final UUID SERVICE_UUID = LEService.getFullUuid("180a");
    protected static final UUID CHAR_UUID_MANUF_NAME = LEService.getFullUuid("2a29");
    protected static final UUID CHAR_UUID_MODEL_NUMBER = LEService.getFullUuid("2a24");
    protected static final UUID CHAR_UUID_SERIAL_NUMBER = LEService.getFullUuid("2a25");
    protected static final UUID CHAR_UUID_HW_REV = LEService.getFullUuid("2a26");
    protected static final UUID CHAR_UUID_FW_REV = LEService.getFullUuid("2a27");
    protected static final UUID CHAR_UUID_SW_REV = LEService.getFullUuid("2a28");
    protected static final UUID CHAR_UUID_SYSTEM_ID = LEService.getFullUuid("2a23");
    protected static final UUID CHAR_UUID_PNP_ID = LEService.getFullUuid("2a50");

    /**
     * NONE marks a characteristic this service does not recognise; read ignores it and
     * handleResponse uses it to skip unknown UUIDs.
     */
    public enum INFO_TYPE {
        MANUFACTURER_NAME, MODEL_NUMBER, SERIAL_NUMBER, HARDWARE_REV, FIRMWARE_REV, SOFTWARE_REV, SYSTEM_ID, PNP_ID, NONE
    }

    /**
     * Latest value per type, filled only by handleResponse; entries persist until overwritten.
     */
    protected HashMap<INFO_TYPE, String> info = new HashMap<INFO_TYPE, String>();
    protected List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Returns the live map, not a copy, so callers see later reads and can change it.
     */
    public HashMap<INFO_TYPE, String> getInfo() {
        return info;
    }

    /**
     * Asynchronous: it only starts a read and returns nothing. It is silently skipped when the
     * service is unbound, the GATT service is not yet set, or the peripheral lacks that
     * characteristic, and then no listener callback follows. Each case looks the characteristic up
     * once to test it and again to read it.
     */
    public void read(INFO_TYPE read) {
        if (this.mBluetoothLeService != null && this.mGattService != null) {
            switch (read) {
                case MANUFACTURER_NAME:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_MANUF_NAME) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_MANUF_NAME));
                    }
                    break;
                case MODEL_NUMBER:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_MODEL_NUMBER) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_MODEL_NUMBER));
                    }
                    break;
                case SERIAL_NUMBER:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_SERIAL_NUMBER) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_SERIAL_NUMBER));
                    }
                    break;
                case HARDWARE_REV:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_HW_REV) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_HW_REV));
                    }
                    break;
                case FIRMWARE_REV:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_FW_REV) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_FW_REV));
                    }
                    break;
                case SOFTWARE_REV:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_SW_REV) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_SW_REV));
                    }
                    break;
                case SYSTEM_ID:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_SYSTEM_ID) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_SYSTEM_ID));
                    }
                    break;
                case PNP_ID:
                    if (this.mGattService.getCharacteristic(CHAR_UUID_PNP_ID) != null) {
                        this.mBluetoothLeService.readCharacteristic(this.mGattService.getCharacteristic(CHAR_UUID_PNP_ID));
                    }
                    break;
                // NONE and any other value start no read.
                case NONE:
                default:
                    break;
            }
        }
    }

    public interface Listener extends ServiceListener {
        void onInfoRead(INFO_TYPE info, String value);
        void onReadError(int status);
    }

    /**
     * On a failed read, clearError is passed the status before listeners get onReadError, and
     * neither the info map nor onInfoRead is touched.
     */
    protected BLEListener infoBleListener = new BLEListener() {

        @Override
        protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleResponse(characteristic);
            } else {
                mBluetoothLeService.clearError(status);
                for (Listener l : listeners){
                    l.onReadError(status);
                }
            }
        }

        @Override
        protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
            // Values pushed by the peripheral go through the same mapping as read results.
            super.onCharacteristicChanged(characteristic);
            handleResponse(characteristic);
        }
    };

    /**
     * Text characteristics are decoded from offset 0 with getStringValue, while SYSTEM_ID and
     * PNP_ID are rendered as hex with bytesToHex instead. A UUID outside this service leaves type
     * NONE, and the call then has no effect.
     */
    private void handleResponse(BluetoothGattCharacteristic characteristic) {
        // Received data
        INFO_TYPE type = INFO_TYPE.NONE;
        UUID c = characteristic.getUuid();
        String value = null;
        if (c.equals(CHAR_UUID_MANUF_NAME)) {
            type = INFO_TYPE.MANUFACTURER_NAME;
            value = characteristic.getStringValue(0);
        } else if (c.equals(CHAR_UUID_MODEL_NUMBER)) {
            type = INFO_TYPE.MODEL_NUMBER;
            value = characteristic.getStringValue(0);
        } else if (c.equals(CHAR_UUID_SERIAL_NUMBER)) {
            type = INFO_TYPE.SERIAL_NUMBER;
            value = characteristic.getStringValue(0);
        } else if (c.equals(CHAR_UUID_HW_REV)) {
            type = INFO_TYPE.HARDWARE_REV;
            value = characteristic.getStringValue(0);
        } else if (c.equals(CHAR_UUID_FW_REV)) {
            type = INFO_TYPE.FIRMWARE_REV;
            value = characteristic.getStringValue(0);
        } else if (c.equals(CHAR_UUID_SW_REV)) {
            type = INFO_TYPE.SOFTWARE_REV;
            value = characteristic.getStringValue(0);
        } else if (c.equals(CHAR_UUID_SYSTEM_ID)) {
            type = INFO_TYPE.SYSTEM_ID;
            value = bytesToHex(characteristic.getValue());
        } else if (c.equals(CHAR_UUID_PNP_ID)) {
            type = INFO_TYPE.PNP_ID;
            value = bytesToHex(characteristic.getValue());
        }
        // Listeners run before the map is updated, so getInfo called inside onInfoRead still shows
        // the previous value.
        if (type != INFO_TYPE.NONE){
            // Notify listener(s) if any
            for (Listener l : listeners) {
                l.onInfoRead(type, value);
            }

            // Save the value in the info map
            this.info.put(type, value);
        }
    }

    /**
     * The base bind runs first, then infoBleListener is registered so read results reach
     * handleResponse.
     */
    @Override
    protected void bind(BluetoothLeService bluetoothLeService) {
        super.bind(bluetoothLeService);
        bluetoothLeService.registerListener(infoBleListener);
    }

    /**
     * Skips the base unbind when never bound.
     */
    @Override
    protected void unbind() {
        if (this.mBluetoothLeService != null) {
            this.mBluetoothLeService.unregisterListener(infoBleListener);
            super.unbind();
        }
    }

    /**
     * Null and duplicates are ignored, so a listener registered twice is still called once.
     */
    public void registerListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    @Override
    protected UUID getUUID() {
        return SERVICE_UUID;
    }

    /**
     * Returns null: no characteristic of this service is named for notifications.
     */
    @Override
    protected UUID getNotificationsCharacteristicUUID() {
        return null;
    }

    @Override
    protected List<? extends ServiceListener> getListeners() {
        return listeners;
    }
}
