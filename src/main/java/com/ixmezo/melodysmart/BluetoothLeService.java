package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one owner of the Bluetooth adapter and of the BluetoothGatt link to the module. Reads,
 * writes, notification switches and the disconnect go through a {@link GattActionQueue}, so one
 * GATT operation runs at a time; every GATT event is handed to the registered {@link BLEListener}s.
 */
public class BluetoothLeService {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * The ATT MTU before any MTU exchange.
     */
    private static final int DEFAULT_MTU = 23;

    private final Context mContext;
    private final BluetoothAdapter mBluetoothAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BLEListener> mListeners = new CopyOnWriteArrayList<BLEListener>();

    private BluetoothGatt mBluetoothGatt;
    private GattActionQueue mQueue;
    private int mMtu = DEFAULT_MTU;
    private boolean mRefreshOnConnect;

    public BluetoothLeService(Context context) {
        mContext = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
    }

    public void registerListener(BLEListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(BLEListener listener) {
        mListeners.remove(listener);
    }

    public void startLeScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothAdapter.startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothAdapter.stopLeScan(callback);
    }

    /**
     * Opens a new link to the device at address, closing any earlier one. Listeners hear
     * onDeviceConnected, then onServicesDiscovered.
     */
    public void connect(String address) {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mMtu = DEFAULT_MTU;
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        mQueue = new GattActionQueue(mBluetoothGatt, mHandler);
    }

    /**
     * Drops the link once the queued operations are done, or at once, dropping them, when
     * clearQueue is true.
     */
    public void disconnect(boolean clearQueue) {
        if (mQueue != null) {
            if (clearQueue) {
                mQueue.flush();
            }
            mQueue.add(new GattActionQueue.DisconnectGattAction());
        }
    }

    public BluetoothGattService getGattService(UUID uuid) {
        return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        enqueue(new GattActionQueue.ReadGattAction(characteristic));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        enqueue(new GattActionQueue.WriteGattAction(characteristic, value));
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        enqueue(enabled ? new GattActionQueue.EnableNotificationGattAction(characteristic)
                : new GattActionQueue.DisableNotificationGattAction(characteristic));
    }

    private void enqueue(GattActionQueue.GattAction action) {
        if (mQueue != null) {
            mQueue.add(action);
        }
    }

    public int getNegotiatedMtu() {
        return mMtu;
    }

    /**
     * A failed GATT operation has already let the queue go on; this only records that its caller
     * has dealt with it.
     */
    public void clearError(int status) {
        Log.d(TAG, "GATT error handled: " + status);
    }

    /**
     * The OTAU bootloader needs a bonded link: bonds with the device, then discovers its services
     * again so that they are reported with the new bond state.
     */
    public void checkOtauBonding() {
        final BluetoothDevice device = mBluetoothGatt.getDevice();
        if (device.getBondState() == BluetoothDevice.BOND_BONDED
                || (device.createBond() && device.getBondState() == BluetoothDevice.BOND_BONDED)) {
            mBluetoothGatt.discoverServices();
            return;
        }
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice bonded = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (bonded != null && bonded.equals(device) && state != BluetoothDevice.BOND_BONDING) {
                    context.unregisterReceiver(this);
                    if (state == BluetoothDevice.BOND_BONDED && mBluetoothGatt != null) {
                        mBluetoothGatt.discoverServices();
                    }
                }
            }
        }, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * After a firmware update the module's services change while the phone may keep the old ones
     * cached, and notifications then stay silent. The cache is cleared on the next connection when
     * the link is about to drop (withDisconnect), else at once.
     */
    public void startNotificationsIssueWorkaround(boolean withDisconnect) {
        if (withDisconnect) {
            mRefreshOnConnect = true;
        } else {
            refreshCache(mBluetoothGatt);
        }
    }

    private static void refreshCache(BluetoothGatt gatt) {
        try {
            gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.w(TAG, "Could not refresh the GATT cache: " + e);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                for (BLEListener l : mListeners) {
                    l.onDeviceConnected();
                }
                if (mRefreshOnConnect) {
                    mRefreshOnConnect = false;
                    refreshCache(gatt);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close();
                if (gatt == mBluetoothGatt) {
                    mQueue.flush();
                    mBluetoothGatt = null;
                }
                for (BLEListener l : mListeners) {
                    l.onDeviceDisconnected(new BLEError(status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            int bondState = gatt.getDevice().getBondState();
            for (BLEListener l : mListeners) {
                l.onServicesDiscovered(gatt.getServices(), bondState, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BLEListener l : mListeners) {
                l.onCharacteristicRead(characteristic, status);
            }
            mQueue.actionFinished();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            for (BLEListener l : mListeners) {
                l.onCharacteristicWrite(characteristic, status);
            }
            mQueue.actionFinished();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            for (BLEListener l : mListeners) {
                l.onCharacteristicChanged(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean enabled = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            for (BLEListener l : mListeners) {
                l.onNotificationsEnabled(descriptor, status, enabled);
            }
            mQueue.actionFinished();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMtu = mtu;
            }
        }
    };
}
