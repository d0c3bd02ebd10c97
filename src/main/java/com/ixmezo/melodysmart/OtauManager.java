/*
 * Drives a firmware update over Bluetooth LE for a device reached through BluetoothLeService,
 * whose callbacks it receives once bind registers it. In application mode it reads the device
 * version, Bluetooth address and xtal trim keys by writing a request to the read-key
 * characteristic and decoding the notification that follows on the data-transfer characteristic,
 * retrying on a timer. prepareImage downloads an image and a key file on a background task,
 * patches in the address, trim and two CRCs, and packs the result to bytes; rebootToOtauMode
 * writes app index 0 and, on the disconnect that follows, scans for the stored address and
 * reconnects. In the bootloader each acknowledged write triggers the next step: transfer status 2,
 * then 20-byte chunks, then status 4, then app index 1. A state field with per-state timeouts on
 * the main-looper handler turns stalls into failures reported to listeners.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * Extends BLEListener so the service's connection, discovery, read, write and notification
 * callbacks arrive in the overrides below; all progress is driven from those callbacks and from
 * the main-looper handler.
 */
class OtauManager extends BLEListener {
    public static final UUID uuidOTABootloaderService = UUID.fromString("00001010-d102-11e1-9b23-00025b00a5a5");
    private static final UUID uuidOTAVersionChar = UUID.fromString("00001011-d102-11e1-9b23-00025b00a5a5");
    private static final UUID uuidOTATransferControlChar = UUID.fromString("00001015-d102-11e1-9b23-00025b00a5a5");
    private static final UUID uuidOTADataTransferChar = UUID.fromString("00001014-d102-11e1-9b23-00025b00a5a5");
    protected static final UUID BOOTLOADER_CHAR_UUID = UUID.fromString("00001013-d102-11e1-9b23-00025b00a5a5");
    /**
     * Shares its UUID with BOOTLOADER_CHAR_UUID, so both names refer to one characteristic.
     */
    private static final UUID uuidOTACurrentAppChar = BOOTLOADER_CHAR_UUID;

    public static final UUID uuidUpgradeService = UUID.fromString("9bc5d610-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID uuidReadCsKeyChar = UUID.fromString("9bc5d611-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID uuidCurrentAppChar = UUID.fromString("9bc5d612-c57b-11e3-9c1a-0800200c9a66");
    private static final UUID uuidDataTransferChar = UUID.fromString("9bc5d613-c57b-11e3-9c1a-0800200c9a66");

    private static final String TAG = OtauManager.class.getSimpleName();
    /**
     * Set by rebootToOtauMode and used up by the next disconnect that is neither in BONDING nor in
     * FAILED.
     */
    private boolean reconnectOtau;

    /**
     * Only the bootloader service fills this and mCharDataTransferControl, and only the upgrade
     * service fills mCharReadCsKey. mCharCurrentApp and mCharDataTransfer are filled by both, so
     * writes go to whichever service was discovered last.
     */
    private BluetoothGattCharacteristic mCharVersion;

    private BluetoothGattCharacteristic mCharReadCsKey;

    private BluetoothGattCharacteristic mCharDataTransferControl;

    private BluetoothGattCharacteristic mCharCurrentApp;

    private BluetoothGattCharacteristic mCharDataTransfer;

    protected BluetoothLeService mBluetoothLeService;
    /**
     * Byte offset in fwData of the next chunk to send. After a control write, a value above 0 also
     * shows that the whole image has already gone out.
     */
    private int imageIndex;

    /**
     * Null until the background task in prepareImage has packed an image; handleError clears it
     * again.
     */
    private byte[] fwData;
    private boolean otauInProgress = false;
    private OtauStatus.State mState = OtauStatus.State.NONE;
    /**
     * Holds the error to report once the disconnect that follows a failure arrives.
     */
    private OtauStatus.Error mError = OtauStatus.Error.NO_ERROR;
    /**
     * Public defaults, given in the same one-int-per-byte form as btAddress and xtalTrim.
     */
    public static int[] DEFAULT_BT_ADDR = new int[]{0x20, 0xfa, 0xbb, 0x00, 0x00, 0x01};
    public static int DEFAULT_XTAL_TRIM = 0x20;

    /**
     * A single timeout instance. setState cancels it and re-posts it, so at most one state is
     * guarded at a time.
     */
    InvalidStateTimeoutTask mInvalidStateTimeoutTask = new InvalidStateTimeoutTask();
    /**
     * A single reader instance; its mIndex records which key reply is being awaited.
     */
    CsKeyReader mCsKeyReader = new CsKeyReader();

    /**
     * Decides how the next notification on mCharDataTransfer is decoded. Notifications that arrive
     * while IDLE are ignored, and a new key read starts only from IDLE.
     */
    private enum CsKeyState {
        CS_KEY_STATE_IDLE,
        CS_KEY_STATE_VER,
        CS_KEY_STATE_BT_ADDR,
        CS_KEY_STATE_XTAL
    }

    /**
     * BY_INDEX requests a key with a one-byte write, BY_OFFSET with a four-byte write.
     * onCharacteristicWrite switches to BY_OFFSET once when the device rejects a request with
     * GATT_INVALID_ATTRIBUTE_LENGTH.
     */
    public enum CsKeyAddressingType {
        CS_KEY_BY_INDEX,
        CS_KEY_BY_OFFSET
    }

    private CsKeyState csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
    /**
     * Once switched to BY_OFFSET this stays there; reset() does not restore it.
     */
    private CsKeyAddressingType mCsKeyAddressingType = CsKeyAddressingType.CS_KEY_BY_INDEX;

    /**
     * Guards the decoded key values between the notification callback that writes them and
     * CsKeyReader.run, which checks whether they have arrived.
     */
    private final Object lock = new Object();
    private volatile String mDeviceVersion = null;
    /**
     * Six ints in the range 0–255. It is filled by the key read or by prepareImage from the
     * database, then used as the reconnect address and patched into the image.
     */
    private volatile int[] btAddress;

    private volatile Integer xtalTrim;
    /**
     * Set by whichever service discovery ran last, or set to OTAU directly when the reconnect scan
     * finds the device.
     */
    private BootMode bootMode = BootMode.BOOT_MODE_UNKNOWN;

    private ArrayList<OtauListener> otauListeners = new ArrayList<OtauListener>();
    private ArrayList<InternalOtauListener> internalOtauListeners = new ArrayList<InternalOtauListener>();

    // Handler to run delayed actions
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null and duplicate listeners are ignored, so each listener is told at most once per event.
     */
    public void registerListener(OtauListener otauListener) {
        if (otauListener != null && !otauListeners.contains(otauListener)) {
            otauListeners.add(otauListener);
        }
    }

    public void registerListener(InternalOtauListener otauListener) {
        if (otauListener != null && !internalOtauListeners.contains(otauListener)) {
            internalOtauListeners.add(otauListener);
        }
    }

    public void unregisterListener(OtauListener otauListener) {
        otauListeners.remove(otauListener);
    }

    public void unregisterListener(InternalOtauListener otauListener) {
        internalOtauListeners.remove(otauListener);
    }

    /**
     * Tests only for the application-mode upgrade service, so a device that is already running its
     * bootloader gives false.
     */
    public static boolean isOtaDevice(BluetoothLeService bluetoothLeService) {
        BluetoothGattService gattService = bluetoothLeService.getGattService(uuidUpgradeService);
        return gattService != null;
    }

    /**
     * Every other method that reads or writes goes through mBluetoothLeService, so bind must be
     * called first.
     */
    public void bind(BluetoothLeService bluetoothLeService) {
        mBluetoothLeService = bluetoothLeService;
        mBluetoothLeService.registerListener(this);
    }

    public void unbind() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.unregisterListener(this);
        }
        mBluetoothLeService = null;
    }

    /**
     * PROGRESS has no timeout. In bootloader mode the acknowledged write of index 1 leads
     * onCharacteristicWrite to send transfer status 2, and the acknowledgement of that write sends
     * the first chunk if fwData is ready.
     */
    public void startOtau() {
        setState(OtauStatus.State.PROGRESS);
        setCurrentAppIndex(1);
    }

    public BootMode getBootMode() {
        return bootMode;
    }

    @Override
    protected void onDeviceConnected() {
        // Only the reconnect after a reboot to bootloader moves on here, swapping the RECONNECTING
        // timeout for the BONDING one.
        if (mState == OtauStatus.State.RECONNECTING) {
            setState(OtauStatus.State.BONDING);
        }
    }

    @Override
    protected void onDeviceDisconnected(BLEError error) {
        // Any pending key-read retry is dropped first, so it cannot write to a link that is gone.
        handler.removeCallbacks(mCsKeyReader);
        if (mState == OtauStatus.State.BONDING) {
            // The link is already down, so the failure is reported at once instead of waiting for
            // another disconnect.
            handleError(OtauStatus.Error.PAIRING_FAILED, false);
        } else if (mState == OtauStatus.State.FAILED) {
            //We disconnected, but we still need to do some cleanup, inform client about completion
            OtauStatus.Error otauError = mError;
            // State and error are cleared before the listeners run, so a listener sees NONE and no
            // pending error.
            mError = OtauStatus.Error.NO_ERROR;
            mState = OtauStatus.State.NONE;
            for (OtauListener l : otauListeners) {
                l.onOtauFinished(OtauStatus.Result.FAILED, otauError);
            }
        } else if (reconnectOtau) {
            final String reconnectAddress = MelodySmartDevice.toString(btAddress);
            Log.d(TAG, String.format("Trying to reconnect to address: %s", reconnectAddress));
            mBluetoothLeService.startLeScan(new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Case is ignored so the string built from btAddress matches the address the
                    // scan reports, whatever its case.
                    if (device.getAddress().equalsIgnoreCase(reconnectAddress)) {
                        mBluetoothLeService.stopLeScan(this);
                        mBluetoothLeService.connect(reconnectAddress);
                        bootMode = BootMode.BOOT_MODE_OTAU;
                    }
                }
            });
            // The flag is cleared as soon as the scan starts, not when the device is found, so
            // only one scan starts per reboot.
            reconnectOtau = false;
        }
    }

    @Override
    protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {
        Log.d(TAG, "onServicesDiscovered bondState = " + bondState);
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuidUpgradeService)) {
                handleUpgradeServiceDiscovery(service);
            } else if (service.getUuid().equals(uuidOTABootloaderService)) {
                handleOtaBootloaderServiceDiscovery(service, bondState);
            }
        }
    }

    private void handleUpgradeServiceDiscovery(BluetoothGattService service) {
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic c : characteristics) {
            if (c.getUuid().equals(uuidCurrentAppChar)) {
                mCharCurrentApp = c;
            } else if (c.getUuid().equals(uuidDataTransferChar)) {
                mCharDataTransfer = c;
            } else if (c.getUuid().equals(uuidReadCsKeyChar)) {
                mCharReadCsKey = c;
            }
        }
        bootMode = BootMode.BOOT_MODE_APP;
        // Key replies arrive as notifications on this characteristic, so notifications must be
        // enabled before any readCsKeys or readDeviceVersion.
        mBluetoothLeService.setCharacteristicNotification(mCharDataTransfer, true);
        for (InternalOtauListener l : internalOtauListeners) {
            l.onOtauServiceAvailable();
        }
    }

    /**
     * Proceeds only on a bonded link: it enables notifications on the transfer-control
     * characteristic and tells the internal listeners. Otherwise it passes the link to
     * checkOtauBonding and tells no listener yet.
     */
    private void handleOtaBootloaderServiceDiscovery(BluetoothGattService service, int bondState) {
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
        for (BluetoothGattCharacteristic c : characteristics) {
            if (c.getUuid().equals(uuidOTACurrentAppChar)) {
                mCharCurrentApp = c;
            } else if (c.getUuid().equals(uuidOTADataTransferChar)) {
                mCharDataTransfer = c;
            } else if (c.getUuid().equals(uuidOTATransferControlChar)) {
                mCharDataTransferControl = c;
            } else if (c.getUuid().equals(uuidOTAVersionChar)) {
                mCharVersion = c;
            }
        }
        bootMode = BootMode.BOOT_MODE_OTAU;
        if (bondState == BluetoothDevice.BOND_BONDED) {
            mBluetoothLeService.setCharacteristicNotification(mCharDataTransferControl, true);
            for (InternalOtauListener l : internalOtauListeners) {
                l.onBootLoaderAvailable();
            }
        } else {
            mBluetoothLeService.checkOtauBonding();
        }
    }

    /**
     * Clears the discovered characteristics and key values. It does not touch mState, fwData, the
     * listeners, the addressing type or any pending timeout.
     */
    public void reset() {
        mCharCurrentApp = null;
        mCharDataTransfer = null;
        mCharReadCsKey = null;
        mCharDataTransferControl = null;
        mCharVersion = null;
        bootMode = BootMode.BOOT_MODE_UNKNOWN;
        imageIndex = 0;
        csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
        btAddress = null;
        mDeviceVersion = null;
        xtalTrim = null;
        otauInProgress = false;
    }

    public boolean otauInProgress() {
        return otauInProgress;
    }

    /**
     * Index 1 sends the device back to application mode; this runs after the final
     * transfer-control write.
     */
    public void resetDevice() {
        setCurrentAppIndex(1);
    }

    /**
     * Entering RECONNECTING starts its timeout, and reconnectOtau is set before the write, so the
     * disconnect caused by the reboot starts the reconnect scan. btAddress must already be known,
     * from readCsKeys or prepareImage.
     */
    public void rebootToOtauMode() {
        setState(OtauStatus.State.RECONNECTING);
        otauInProgress = true;
        reconnectOtau = true;
        setCurrentAppIndex(0);
    }

    private void setCurrentAppIndex(int index) {
        /**
         * 0 - OTAU mode
         * 1 - App mode
         */
        mBluetoothLeService.writeCharacteristic(mCharCurrentApp, new byte[]{(byte) index});
    }

    private void readCsKey(int indexType) {
        mCsKeyReader.readCsKey(indexType);
    }

    @Override
    protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
        Log.d(TAG, "onCharacteristicWrite " + characteristic.getUuid().toString());
        if (characteristic == mCharReadCsKey && status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
            if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
                Log.d(TAG, "Trying to Offset CsKey Addressing type");
                mCsKeyAddressingType = CsKeyAddressingType.CS_KEY_BY_OFFSET;
            } else {
                Log.e(TAG, "Already tried all CsKey addressing types!!!!");
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(TAG, String.format("Write error: %d for characteristic %s", status, characteristic.getUuid().toString()));
            if (characteristic == mCharDataTransfer) {
                setState(OtauStatus.State.FAILED);
                otauInProgress = false;
                mError = OtauStatus.Error.UPGRADE_FAILED;
                // No further chunk is sent: the link drops and onDeviceDisconnected reports it.
                handleError(OtauStatus.Error.UPGRADE_FAILED, true);
                return;
            } else if (characteristic == mCharCurrentApp) {
            } else {
                return;
            }
        }
        if (characteristic == mCharCurrentApp) {
            // In application mode no step follows the write of index 0 here; the reboot's
            // disconnect takes over.
            if (bootMode == BootMode.BOOT_MODE_OTAU) {
                imageIndex = 0;
                setTransferStatus(2); //send command to prepare to receive the image
            }
        } else if (characteristic == mCharDataTransferControl) {
            // With status 2 the offset is still 0, so the first chunk goes out. With status 4 the
            // offset equals the image length, so the device is sent back to app mode.
            if (imageIndex > 0) { //if more than 0 bytes were send to device at this point means that device was supposed to reboot meaning otau is done
                Log.d(TAG, "Transfer finished!");
                resetDevice();
            } else if (fwData != null) {
                Log.d(TAG, "Starting OTAU transfer!");
                sendNextChunk(); //send first chunk
            }
        } else if (characteristic == mCharDataTransfer) { //sending next chunk of image
            // sendNextChunk advances imageIndex before progress is computed, so progress counts
            // the chunk just queued. For a 1000-byte image, the first acknowledgement queues bytes
            // 20–39 and reports 4; the last acknowledgement sends nothing and reports 100.
            boolean moreToSend = sendNextChunk();
            for (OtauListener l : otauListeners) {
                l.onOtauProgressChanged(imageIndex * 100 / fwData.length);
            }
            if (!moreToSend) {
                Log.d(TAG, "Otau finished!!!!!");
                // Listeners hear COMPLETED as soon as status 4 is written, before that write is
                // acknowledged and before the device reboots.
                mBluetoothLeService.startNotificationsIssueWorkaround(true);
                setState(OtauStatus.State.COMPLETED);
                otauInProgress = false;
                setTransferStatus(4); //send end of transfer message - this will trigger reboot of device
                for (OtauListener l : otauListeners) {
                    l.onOtauFinished(OtauStatus.Result.COMPLETED, OtauStatus.Error.NO_ERROR);
                }
            }
        }

    }

    /**
     * Sends at most 20 bytes as an acknowledged write, so only one chunk is ever in flight and its
     * acknowledgement drives the next. A 1010-byte image goes as 50 chunks of 20 and one of 10;
     * after that, remaining is 0 and the method returns false.
     */
    private boolean sendNextChunk() {
        int txSize = 20;
        int remaining = fwData.length - imageIndex;
        if (remaining <= 20) {
            txSize = remaining;
        }
        boolean res = false;
        if (txSize != 0) {
            byte[] bytes = new byte[txSize];

            System.arraycopy(fwData, imageIndex, bytes, 0, txSize);
            mCharDataTransfer.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            mBluetoothLeService.writeCharacteristic(mCharDataTransfer, bytes);

            imageIndex += txSize;
            res = true;
        }
        return res;
    }

    /**
     * Sends the status as a single byte. The values used here are 2 before the image and 4 after
     * it.
     */
    private void setTransferStatus(int status) {
        Log.d(TAG, String.format("Setting transfer status to: %d", status));
        mBluetoothLeService.writeCharacteristic(mCharDataTransferControl, new byte[]{(byte) status});
    }

    @Override
    protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
        // Reads the first byte as unsigned; getIntValue gives null when the value is too short,
        // and the null is passed on to listeners. The state stays BOOTLOADER_VERSION, so its
        // timeout fires unless a listener moves on.
        if (characteristic == mCharVersion) {
            Integer otaVersion = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            if (otaVersion != null) {
                Log.d(TAG, String.format("Got bootloader service, v%d", otaVersion));
            } else {
                Log.e(TAG, "Didn't get any bootloader version");
            }
            for (InternalOtauListener l : internalOtauListeners) {
                l.onBootloaderVersionRead(otaVersion);
            }
        }
    }

    @Override
    protected void onNotificationsEnabled(BluetoothGattDescriptor descriptor, int status, boolean enabled) {
        if (enabled) {
            Log.d(TAG, String.format("onNotificationsEnabled : %s %d", descriptor.getCharacteristic().getUuid(), status));
        }
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Key replies are decoded according to csKeyState, which the request sender set before
        // writing.
        if (characteristic == mCharDataTransfer) {

            switch (csKeyState) {
                case CS_KEY_STATE_BT_ADDR:
                    String btAddressStr = "";
                    synchronized (lock) {
                        // Creating and filling the array in one locked block means CsKeyReader.run
                        // sees either null or a complete address, never a partly filled one.
                        btAddress = new int[6];
                        if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) { //bt address is read directly from 6 indexes starting from 1st one
                            for (int i = 0; i < btAddress.length; i++) {
                                btAddress[i] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, i);
                            }
                        } else { //when addressing by offset
                            // Offset addressing returns the bytes in reverse. Value bytes 01 02 03
                            // 04 05 06 give 01:02:03:04:05:06 by index but 06:05:04:03:02:01 by
                            // offset.
                            btAddress[0] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                            btAddress[1] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
                            btAddress[2] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
                            btAddress[3] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                            btAddress[4] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                            btAddress[5] = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        }
                        for (int i = 0; i < btAddress.length; i++) {
                            btAddressStr += String.format("%02x", btAddress[i]) + (i != btAddress.length - 1 ? ":" : "");
                        }
                    }
                    Log.d(TAG, String.format("Got BT Address: %s", btAddressStr));
                    Log.d(TAG, String.format("Got BT Address: %s", Arrays.toString(btAddress)));
                    // The address read chains straight into the xtal read (key 2); only after the
                    // xtal reply do the internal listeners hear onKeysRead.
                    csKeyState = CsKeyState.CS_KEY_STATE_XTAL;
                    readCsKey(2);
                    break;
                case CS_KEY_STATE_XTAL:
                    synchronized (lock) {
                        xtalTrim = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    }
                    Log.d(TAG, String.format("Got Xtal trim: %d", xtalTrim));
                    csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                    for (InternalOtauListener l : internalOtauListeners) {
                        l.onKeysRead();
                    }
                    break;
                // Three unsigned bytes form the version string; bytes 1, 4, 2 give "1.4.2". The
                // version read returns to IDLE without changing mState.
                case CS_KEY_STATE_VER:
                    int major;
                    int minor;
                    int patch;
                    synchronized (lock) {
                        major = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                        minor = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
                        patch = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                        mDeviceVersion = major + "." + minor + "." + patch;
                    }
                    Log.d(TAG, String.format("Got device version %s", mDeviceVersion));
                    for (OtauListener l : otauListeners) {
                        l.onDeviceVersionRead(major, minor, patch);
                    }

                    csKeyState = CsKeyState.CS_KEY_STATE_IDLE;
                    break;
            }
        }
    }

    /**
     * Overwrites btAddress and xtalTrim with the database entry, so those values, not the ones
     * read from the device, go into the image. PREPARE_IMAGE lasts until another state is set, so
     * its 25-second timeout reports DOWNLOAD_FAILED unless the work after onImagePrepared moves
     * the state on first.
     */
    public void prepareImage(final OtauRelease otauRelease, DeviceDatabase.DeviceData deviceData) {
        btAddress = deviceData.getBluetoothAddress();
        xtalTrim = deviceData.getXtaltrim();
        // An image left from an earlier update must not be sent if this one cannot be made.
        fwData = null;
        final String imageUrl = "https://otau.example/firmware/" + otauRelease.getFileName();

        setState(OtauStatus.State.PREPARE_IMAGE);
        final String keyUrl = "https://otau.example/firmware/" + otauRelease.getKeyfile();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Both downloads are opened before parsing. If either fails, or parsing fails
                // later, the outer catch leaves fwData null.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(imageUrl).openConnection().getInputStream()));
                     BufferedReader in2 = new BufferedReader(new InputStreamReader(new URL(keyUrl).openConnection().getInputStream()))) {
                    String line;
                    ArrayList<Integer> vals = new ArrayList<Integer>();

                    try {
                        // Skips empty lines and lines starting with "//", then reads each
                        // remaining line from its eleventh character as a hex word; text "1A2B"
                        // there gives 0x1A2B.
                        while ((line = in.readLine()) != null) {
                            if (!line.startsWith("//") && !TextUtils.isEmpty(line)) {
                                //first 10 chars are skipped, the rest is the hex value
                                vals.add(Integer.valueOf(line.substring(10), 16));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    // The high byte of word 1 is the header block count, and the key area starts
                    // after blocks*4+3 words. If word 1 is 0x0203, blocks is 2 and the area starts
                    // at index 11.
                    int headerBlocks = vals.get(1) >> 8;
                    int headerStartingIndex = headerBlocks * 4 + 1 + 2;
                    try {
                        while ((line = in2.readLine()) != null) {
                            if (!line.startsWith("//") && !TextUtils.isEmpty(line)) {
                                Scanner s = new Scanner(line);
                                // Each key-file line holds a decimal offset and then a hex value.
                                // With the area at 11, the line "3 00A0" sets word 14 to 0xA0.
                                int index = s.nextInt(10);
                                int val = s.nextInt(16);
                                vals.set(headerStartingIndex + index, val);
                                Log.d(TAG, String.format("Overriding line %d with value %04X", index, val));
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    // Written after the key file, so these four words win over any key-file entry
                    // at offsets 1–4. The address is packed two bytes per word, last pair first:
                    // 20:fa:bb:00:00:01 gives 0x0001, 0xbb00 and 0x20fa.
                    vals.set(headerStartingIndex + 1, (btAddress[4] << 8) | btAddress[5]);
                    vals.set(headerStartingIndex + 2, (btAddress[2] << 8) | btAddress[3]);
                    vals.set(headerStartingIndex + 3, (btAddress[0] << 8) | btAddress[1]);
                    vals.set(headerStartingIndex + 4, xtalTrim);
                    // The key-area CRC goes into word 6 first, because the header CRC in word 0
                    // covers words 1 onward, including word 6.
                    vals.set(6, calculateConfigCrc(vals));
                    vals.set(0, calculateCrcControlHeaders(vals));
                    // Each word is stored low byte first, so 0x1A2B becomes 2B 1A; bits above 16
                    // are dropped.
                    fwData = new byte[vals.size() * 2];
                    for (int i = 0; i < vals.size(); i++) {
                        int val = vals.get(i);
                        fwData[i * 2] = (byte) (val & 0xff);
                        fwData[i * 2 + 1] = (byte) ((val & 0xff00) >> 8);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Without an image the unit is not rebooted: the PREPARE_IMAGE timeout reports it.
                if (fwData == null) {
                    return;
                }
                // Runs on the main thread once the image is ready.
                for (InternalOtauListener l : internalOtauListeners) {
                    l.onImagePrepared();
                }
            }
        }.execute();
    }

    /**
     * Entering BOOTLOADER_VERSION starts its timeout, and the reply is handled in
     * onCharacteristicRead.
     */
    public void readBootloaderVersion() {
        setState(OtauStatus.State.BOOTLOADER_VERSION);
        mBluetoothLeService.readCharacteristic(mCharVersion);
    }

    public String getDeviceVersion() {
        return mDeviceVersion;
    }

    public boolean isOtauDevice() {
        // Becomes true once either service is discovered, since both fill mCharCurrentApp, and
        // stays true until reset.
        return mCharCurrentApp != null;
    }

    public int[] getBtAddress() {
        return btAddress;
    }

    public Integer getXtalTrim() {
        return xtalTrim;
    }

    /**
     * Cancels the timeout of the state being left and starts one for the state being entered;
     * states that are not listed get no timer. Setting the same guarded state again restarts its
     * 25 seconds.
     */
    private void setState(OtauStatus.State state) {
        Log.d(TAG, "setState: " + mState + " -> " + state);
        Thread.dumpStack();
        //remove any timeout tasks associated with specific action
        switch (mState) {
            case READ_CSKEYS: //timeout removal
            case PREPARE_IMAGE:
            case BOOTLOADER_VERSION:
            case RECONNECTING:
            case BONDING:
                mInvalidStateTimeoutTask.cancel();
        }

        mState = state;

        //start timeouts associated with newly entered state
        switch (mState) {
            case READ_CSKEYS:
            case PREPARE_IMAGE:
            case BOOTLOADER_VERSION:
            case RECONNECTING:
            case BONDING:
                mInvalidStateTimeoutTask.start(mState);
        }
    }

    public void readCsKeys() {
        // The state, and so the timeout, is set even when a key read is already running, but a
        // second read is not started.
        setState(OtauStatus.State.READ_CSKEYS);
        if (csKeyState == CsKeyState.CS_KEY_STATE_IDLE) {
            Log.d(TAG, "Starting to read CsKeys");
            csKeyState = CsKeyState.CS_KEY_STATE_BT_ADDR;
            // Posting runs the request on the main thread after the current call returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readCsKey(1);
                }
            });
        }
    }

    public void readDeviceVersion() {
        // This read sets no state, so no 25-second timeout guards it; only the CsKeyReader retries
        // do.
        if (csKeyState == CsKeyState.CS_KEY_STATE_IDLE) {
            Log.d(TAG, "Starting to read CsKeys");
            csKeyState = CsKeyState.CS_KEY_STATE_VER;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readCsKey(0);
                }
            });
        }
    }

    /**
     * Each request writes to the read-key characteristic and schedules run 6 seconds later. run
     * rewrites the request while the awaited value is still null. The 11th check, at about 66
     * seconds, gives up, unless a disconnect or the READ_CSKEYS timeout stops it sooner.
     */
    private class CsKeyReader implements Runnable {
        private static final int MAX_CSKEY_RETRIES = 10;
        private static final int RETRY_INTERVAL_MS = 6000;

        private int mIndex = 0;
        private int mRetry = 0;

        public void readCsKey(int readTypeIndex) {
            mIndex = readTypeIndex;
            mRetry = 0;
            byte[] writeData = null;
            // In index form the request is a single byte holding the key number.
            if (mCsKeyAddressingType == CsKeyAddressingType.CS_KEY_BY_INDEX) {
                writeData = new byte[]{(byte) mIndex};
            } else {
                switch (mIndex) {
                    case 0: //version
                        writeData = new byte[]{0x00, 0x00, 0x04, 0x00};
                        break;
                    case 1: //bt address
                        writeData = new byte[]{0x01, 0x00, 0x06, 0x00};
                        break;
                    case 2: //xtal
                        writeData = new byte[]{0x04, 0x00, 0x01, 0x00};
                        break;
                }
            }

            mBluetoothLeService.writeCharacteristic(mCharReadCsKey, writeData);
            // A value left over from an earlier read counts as received, because only reset()
            // clears the key values.
            handler.postDelayed(this, RETRY_INTERVAL_MS);
        }

        @Override
        public void run() {
            Object keyVal = null;
            String valName = null;
            boolean isNull = false;
            synchronized (lock) {
                switch (mIndex) {
                    case 0:
                        keyVal = mDeviceVersion;
                        valName = "device version";
                        break;
                    case 1:
                        keyVal = btAddress;
                        valName = "bt address";
                        break;
                    case 2:
                        keyVal = xtalTrim;
                        valName = "xtal trim";
                        break;
                }

                isNull = keyVal == null;
            }
            mRetry++;
            if (mRetry <= MAX_CSKEY_RETRIES && isNull) {
                Log.d(TAG, String.format("Retrying read on %s (%d/%d)", valName, mRetry, MAX_CSKEY_RETRIES));
                // Writes the request again, in the addressing type now in use, and schedules the
                // next check; the count of retries carries on.
                int retry = mRetry;
                readCsKey(mIndex);
                mRetry = retry;
            } else {
                // Also removes any other pending post of this runnable, so no further check runs.
                handler.removeCallbacks(this);
            }
        }
    }

    /**
     * Word 5 gives the key-area length in bytes, and the area starts at blocks*4+3, the same start
     * that prepareImage uses. With word 5 = 8 and 2 blocks, 4 words from index 11 go to Crc.of low
     * byte first.
     */
    private static int calculateConfigCrc(ArrayList<Integer> vals) {
        int headerBlocks = vals.get(1) >> 8;
        int csKeysWordLen = vals.get(5) / 2;
        int csKeyStart = headerBlocks * 4 + 3;
        byte[] csKeyBytes = new byte[csKeysWordLen * 2];
        for (int i = 0; i < csKeysWordLen; i++) {
            int val = vals.get(csKeyStart + i);
            csKeyBytes[i * 2] = (byte) (val & 0xff);
            csKeyBytes[i * 2 + 1] = (byte) ((val & 0xff00) >> 8);
        }

        return Crc.of(csKeyBytes);
    }

    /**
     * Covers words 1 through blocks*4+2. With 2 blocks, that is the 10 words from index 1 to 10,
     * ending just before the key area.
     */
    private static int calculateCrcControlHeaders(ArrayList<Integer> vals) {
        int headerBlocks = vals.get(1) >> 8;
        int headerWordLen = headerBlocks * 4 + 2;
        byte[] ctrlHeadersBytes = new byte[headerWordLen * 2];
        for (int i = 0; i < headerWordLen; i++) {
            int val = vals.get(i + 1);
            ctrlHeadersBytes[i * 2] = (byte) (val & 0xff);
            ctrlHeadersBytes[i * 2 + 1] = (byte) ((val & 0xff00) >> 8);
        }

        return Crc.of(ctrlHeadersBytes);
    }

    private void handleError(OtauStatus.Error error, boolean withDisconnect) {
        // The image and trim are dropped, so a new attempt must run prepareImage again.
        fwData = null;
        xtalTrim = null;
        if(mState.didConnectInOtauMode()) {
            mBluetoothLeService.startNotificationsIssueWorkaround(withDisconnect);
        }
        // With a disconnect, the FAILED state and mError wait for onDeviceDisconnected, which
        // reports the error. Without one, FAILED then NONE cancels any timeout and listeners hear
        // at once.
        if (withDisconnect) { //wait for disconnection callback
            setState(OtauStatus.State.FAILED);
            mError = error;
            mBluetoothLeService.disconnect(true);
        } else { //disconnect not needed - notify immediately
            setState(OtauStatus.State.FAILED);
            setState(OtauStatus.State.NONE);
            mError = OtauStatus.Error.NO_ERROR;
            for (OtauListener l : otauListeners) {
                l.onOtauFinished(OtauStatus.Result.FAILED, error);
            }
        }
    }

    /**
     * Acts only if mState still equals the state it was started for, so a run left behind by a
     * later state change does nothing. Each guarded state maps to an error and to whether the link
     * is dropped.
     */
    private class InvalidStateTimeoutTask implements Runnable {
        private static final int DEFAULT_TIMEOUT_MS = 25 * 1000;
        private OtauStatus.State mInvalidState;

        @Override
        public void run() {
            if (mState == mInvalidState) {
                switch (mState) {
                    case READ_CSKEYS:
                        handleError(OtauStatus.Error.DEVICE_TIMEOUT, true);
                        break;
                    case PREPARE_IMAGE:
                        handleError(OtauStatus.Error.DOWNLOAD_FAILED, false); //no need for disconnect yet
                        break;
                    case BOOTLOADER_VERSION:
                        handleError(OtauStatus.Error.DEVICE_TIMEOUT, true);
                        break;
                    case RECONNECTING:
                        handleError(OtauStatus.Error.DEVICE_TIMEOUT, false);
                        break;
                    case BONDING:
                        handleError(OtauStatus.Error.PAIRING_FAILED, true);
                        break;
                }
            }
        }

        public void start(OtauStatus.State invalidState) {
            mInvalidState = invalidState;
            handler.postDelayed(this, DEFAULT_TIMEOUT_MS);
        }

        public void start(OtauStatus.State invalidState, int timeoutMs) {
            mInvalidState = invalidState;
            handler.postDelayed(this, timeoutMs);
        }

        public void cancel() {
            handler.removeCallbacks(this);
        }
    }
}
