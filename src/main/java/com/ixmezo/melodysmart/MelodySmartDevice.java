/*
 * Holds the one process-wide link to a module and routes its events. init builds a
 * BluetoothLeService, the four services, an OtauManager bound to that same BLE service and the
 * saved-keys database; every other call needs init first, as those fields stay null until then.
 * BLE events arrive through mBleListener, which binds services once per connection and passes
 * connects and disconnects to the registered MelodySmartListeners. A firmware update is a chain of
 * OtauManager callbacks in mOtauSteps: startOtau reads the keys, onKeysRead saves them and
 * prepares the image, onImagePrepared reboots or goes on, and onBootloaderVersionRead starts the
 * transfer.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The module as the app sees it: one link at a time, its four services, and the firmware update.
 * Once the unit's services are discovered, each service it has is bound and the listeners hear
 * onDeviceConnected; when the link drops they are unbound and the listeners hear
 * onDeviceDisconnected.
 */
public class MelodySmartDevice {

    /**
     * File name handed to DeviceDatabase.open; the keys saved before each update are kept there,
     * so a unit left in its bootloader can still be updated later.
     */
    private static final String DEVICE_DATABASE_FILE = "melodysmart_devices.db";

    /**
     * Made on the first getInstance call; that method is synchronized so concurrent first calls
     * share one object.
     */
    private static MelodySmartDevice instance;

    /**
     * Copy-on-write, so a loop over the listeners works on a snapshot: a listener removed inside a
     * callback does not break the loop, and one added there hears from the next event on.
     */
    private final List<MelodySmartListener> mListeners = new CopyOnWriteArrayList<MelodySmartListener>();

    private Context mContext;
    private BluetoothLeService mBluetoothLeService;
    private DataService mDataService;
    private RemoteCommandsService mRemoteCommandsService;
    private I2CService mI2CService;
    private DeviceInfoService mDeviceInfoService;
    private OtauManager mOtauManager;
    private DeviceDatabase mDeviceDatabase;

    /**
     * Set by connect and used as the key when onBootLoaderAvailable looks up saved keys;
     * onKeysRead stores them under toString of the unit's own address, so a record is found only
     * when the two strings match exactly, colons and uppercase included.
     */
    private String mAddress;
    /**
     * Set once this connection's services are bound; a bonding rediscovery finds it set.
     */
    private boolean mServicesBound;
    /**
     * Kept from startOtau until onKeysRead, which prepares the image with it.
     */
    private OtauRelease mOtauRelease;

    public static synchronized MelodySmartDevice getInstance() {
        if (instance == null) {
            instance = new MelodySmartDevice();
        }
        return instance;
    }

    /**
     * Sets the device up for this application. Called again with the same application it does
     * nothing.
     */
    public void init(Context context) {
        Context appContext = context.getApplicationContext();
        // Compared by identity: another screen of the same application calling init keeps the
        // listeners, services and BLE service; a different application context rebuilds them all.
        if (appContext == mContext) {
            return;
        }
        mContext = appContext;
        // Listeners registered under an earlier context are dropped along with the objects they
        // listened to.
        mListeners.clear();
        mBluetoothLeService = new BluetoothLeService(appContext);
        mDataService = new DataService();
        mRemoteCommandsService = new RemoteCommandsService();
        mI2CService = new I2CService();
        mDeviceInfoService = new DeviceInfoService();
        mBluetoothLeService.registerListener(mBleListener);
        mOtauManager = new OtauManager();
        // The update manager talks over the same BLE service as the data services, and its steps
        // come back through mOtauSteps.
        mOtauManager.bind(mBluetoothLeService);
        mOtauManager.registerListener(mOtauSteps);
        mDeviceDatabase = DeviceDatabase.open(appContext, DEVICE_DATABASE_FILE);
    }

    public void startLeScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothLeService.startLeScan(callback);
    }

    public void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        mBluetoothLeService.stopLeScan(callback);
    }

    public void connect(String address) {
        // Remembered before connecting so recovery can look up this unit's saved keys.
        mAddress = address;
        mBluetoothLeService.connect(address);
    }

    public void disconnect() {
        mBluetoothLeService.disconnect(true);
    }

    public void registerListener(MelodySmartListener listener) {
        // Null and repeats are ignored, so each listener hears each event once.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(MelodySmartListener listener) {
        mListeners.remove(listener);
    }

    public DataService getDataService() {
        return mDataService;
    }

    public RemoteCommandsService getRemoteCommandsService() {
        return mRemoteCommandsService;
    }

    public I2CService getI2CService() {
        return mI2CService;
    }

    public DeviceInfoService getDeviceInfoService() {
        return mDeviceInfoService;
    }

    /**
     * A Bluetooth address in BluetoothDevice.getAddress()'s form, e.g. "20:FA:BB:00:00:01".
     */
    public static String toString(int[] btAddress) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < btAddress.length; i++) {
            // Each value becomes two or more uppercase hex digits, e.g. {1, 171} gives "01:AB"; an
            // empty array gives an empty string. Locale.ENGLISH keeps the digits ASCII whatever
            // the default locale.
            sb.append(i == 0 ? "" : ":").append(String.format(Locale.ENGLISH, "%02X", btAddress[i]));
        }
        return sb.toString();
    }

    //==============================================================================================
    //  Firmware update
    //==============================================================================================

    public void registerListener(OtauListener listener) {
        mOtauManager.registerListener(listener);
    }

    public void unregisterListener(OtauListener listener) {
        mOtauManager.unregisterListener(listener);
    }

    /**
     * Updates the connected unit with release: reads its keys, saves them, prepares the image,
     * reboots the unit to its bootloader and sends the image there.
     */
    public void startOtau(OtauRelease release) {
        mOtauRelease = release;
        // Only the first step; the rest runs from the mOtauSteps callbacks, starting at
        // onKeysRead.
        mOtauManager.readCsKeys();
    }

    /**
     * Updates a unit left in bootloader mode (onOtauRecovery) with the keys saved for it.
     */
    public void startOtau(OtauRelease release, DeviceDatabase.DeviceData deviceData) {
        mOtauRelease = release;
        // Skips reading keys, since a unit in its bootloader is updated with saved ones; the chain
        // goes on at onImagePrepared.
        mOtauManager.prepareImage(release, deviceData);
    }

    /**
     * The answer comes through OtauListener.onDeviceVersionRead.
     */
    public void readDeviceVersion() {
        mOtauManager.readDeviceVersion();
    }

    private LEService[] services() {
        // A new array each call, always in this order; its entries are null before init.
        return new LEService[]{mDataService, mRemoteCommandsService, mI2CService, mDeviceInfoService};
    }

    private final BLEListener mBleListener = new BLEListener() {

        @Override
        protected void onDeviceConnected() {
            // Cleared on each new link so that link's first discovery binds the services.
            mServicesBound = false;
        }

        @Override
        protected void onServicesDiscovered(List<BluetoothGattService> services, int bondState, int status) {
            // A rediscovery on the same link, as during bonding, returns here, so services are not
            // bound twice and listeners hear onDeviceConnected once.
            if (mServicesBound) {
                return;
            }
            mServicesBound = true;
            for (LEService service : services()) {
                // Only services whose UUID the unit offers are bound; the rest stay unbound but
                // the getters still hand them out.
                if (mBluetoothLeService.getGattService(service.getUUID()) != null) {
                    service.bind(mBluetoothLeService);
                }
            }
            for (MelodySmartListener l : mListeners) {
                l.onDeviceConnected();
            }
        }

        @Override
        protected void onDeviceDisconnected(BLEError error) {
            for (LEService service : services()) {
                // All four are unbound, whether or not this link bound them.
                service.unbind();
            }
            // While an update runs the manager keeps its state across the drop so the update can
            // carry on; otherwise it starts clean on the next link.
            if (!mOtauManager.otauInProgress()) {
                mOtauManager.reset();
            }
            for (MelodySmartListener l : mListeners) {
                l.onDeviceDisconnected(error);
            }
        }
    };

    private final InternalOtauListener mOtauSteps = new InternalOtauListener() {

        @Override
        public void onOtauServiceAvailable() {
            for (MelodySmartListener l : mListeners) {
                l.onOtauAvailable();
            }
        }

        @Override
        public void onKeysRead() {
            int[] btAddress = mOtauManager.getBtAddress();
            DeviceDatabase.DeviceData deviceData = new DeviceDatabase.DeviceData(btAddress, mOtauManager.getXtalTrim());
            // Saved under the unit's own address before anything is sent, so if the update stops
            // midway the keys are there for onOtauRecovery.
            mDeviceDatabase.put(MelodySmartDevice.toString(btAddress), deviceData);
            mOtauManager.prepareImage(mOtauRelease, deviceData);
        }

        @Override
        public void onImagePrepared() {
            // A unit already in its update boot mode needs no reboot; otherwise it is rebooted and
            // the chain resumes at onBootLoaderAvailable.
            if (mOtauManager.getBootMode() == BootMode.BOOT_MODE_OTAU) {
                mOtauManager.readBootloaderVersion();
            } else {
                mOtauManager.rebootToOtauMode();
            }
        }

        @Override
        public void onBootLoaderAvailable() {
            // During an update this continues the chain; a bootloader seen with no update running
            // means one was left unfinished, and listeners hear onOtauRecovery only if keys were
            // saved under mAddress.
            if (mOtauManager.otauInProgress()) {
                mOtauManager.readBootloaderVersion();
            } else {
                DeviceDatabase.DeviceData deviceData = mDeviceDatabase.get(mAddress);
                if (deviceData != null) {
                    for (MelodySmartListener l : mListeners) {
                        l.onOtauRecovery(deviceData);
                    }
                }
            }
        }

        @Override
        public void onBootloaderVersionRead(Integer version) {
            // The version is not checked; any value starts the transfer.
            mOtauManager.startOtau();
        }
    };
}
