/*
 * Keeps per-device records, an int array and an Integer, in a Hashtable keyed by address string,
 * persisted with Java serialization to a file in the app's files directory. open loads the table,
 * or writes an empty one when the file is absent, and wraps it. get reads only memory. put changes
 * memory and rewrites the whole file, restoring the old entry if writing fails. clear deletes the
 * file and starts over empty.
 */
package com.ixmezo.melodysmart;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * Database to save Device Data. It is a key-value store, implemented with a {@link Hashtable} that is serialized when modified. The key is the bluetooth address as string and the value is a {@link DeviceData} object.
 */
public class DeviceDatabase {
    private static final String TAG = DeviceDatabase.class.getSimpleName();

    private String mFilename;
    private Context mContext;
    private Hashtable<String, DeviceData> mDatabase;

    private DeviceDatabase(Context context, String filename, Hashtable<String, DeviceData> database) {
        this.mFilename = filename;
        this.mContext = context;
        this.mDatabase = database;
    }

    /**
     * Returns defaultDatabase when the file is absent (after writing it out) or when reading or
     * writing fails. Failures are only logged, so an unreadable file yields an empty table and
     * stays on disk until the next successful write.
     */
    private static Hashtable<String, DeviceData> createDatabase(Context context, String filename, Hashtable<String, DeviceData> defaultDatabase) {
        Hashtable<String, DeviceData> database = defaultDatabase;

        try {
            final File file = new File(context.getFilesDir(), filename);

            if (file.exists()) {
                final ObjectInputStream os = new ObjectInputStream(new FileInputStream(file));
                try {
                    // The cast checks only that a Hashtable was read; its key and value types are
                    // not checked here.
                    database = (Hashtable<String, DeviceData>) os.readObject();
                } finally {
                    os.close();
                }
            } else {
                file.createNewFile();
                final ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(file));
                try {
                    os.writeObject(database);
                } finally {
                    os.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "[DeviceDB#createDatabase] Couldn't read/write from the device database: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "[DeviceDB#createDatabase] Couldn't load device database :" + e.getMessage());
        }
        return database;
    }

    public static DeviceDatabase open(Context context, String filename) {
        return new DeviceDatabase(context, filename, createDatabase(context, filename, new Hashtable<String, DeviceData>()));
    }

    /**
     * Overwrites the file with the whole table each time; exceptions go to put, which decides
     * whether to roll back.
     */
    private void write() throws FileNotFoundException, IOException {
        final ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(new File(mContext.getFilesDir(), mFilename)));
        try {
            os.writeObject(mDatabase);
        } finally {
            os.close();
        }
    }

    /**
     * Memory and file are kept in step: if the write fails, the address's earlier entry, or none,
     * is put back and false is returned. Hashtable throws NullPointerException for a null address
     * or null data.
     */
    public boolean put(String btAddress, DeviceData deviceData) {
        boolean success = false;
        DeviceData previous = mDatabase.put(btAddress, deviceData);

        try {
            write();
            success = true;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "[DeviceDB#put] Device database file not found : " + e.getMessage() + ". Try to open the database again.");
        } catch (IOException e) {
            Log.w(TAG, "[DeviceDB#put] Could not write to the database : " + e.getMessage());
        } finally {
            // Roll back: a replaced entry is restored and a newly added one removed, so memory
            // matches the last successful write for this address.
            if (!success && previous != null) {
                mDatabase.put(btAddress, previous);
            } else if (!success) {
                mDatabase.remove(btAddress);
            }
        }
        Log.d(TAG, String.format("Saved device data for bluetooth address: %s", btAddress));
        return success;
    }

    public DeviceData get(String btAddress) {
        return mDatabase.get(btAddress);
    }

    /**
     * After deleting the file, createDatabase finds it absent and writes a fresh empty table,
     * which replaces the in-memory one.
     */
    public void clear() {
        File file = new File(mContext.getFilesDir(), mFilename);
        file.delete();
        mDatabase = createDatabase(mContext, mFilename, new Hashtable<String, DeviceData>());
    }

    /**
     * Serializable so write can store the whole table; changing its fields changes the serialized
     * form that existing files hold.
     */
    public static class DeviceData implements Serializable {
        private int[] mBluetoothAddress;
        private Integer mXtalTrim;

        public DeviceData(int[] bluetoothAddress, Integer xtalTrim) {
            super();
            mBluetoothAddress = bluetoothAddress;
            mXtalTrim = xtalTrim;
        }

        public int[] getBluetoothAddress() {
            return mBluetoothAddress;
        }

        public int getXtaltrim() {
            return mXtalTrim;
        }
    }
}
