/*
 * Runs one timed BLE scan at a time, lists each unit found once, and on a tap stops scanning and
 * connects through MelodySmartDevice. The progress bar's visibility doubles as the record of
 * whether a scan is running, and a delayed stopScan on mHandler ends each scan after SCAN_PERIOD.
 * The screen listens to MelodySmartDevice only while resumed, so a connection completed while
 * another screen covers it does not open the control screen from here.
 */
package com.ixmezo.melodysmart.ONEBTRemote;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabelio.ONEBTRemote.HelpActivity;
import com.drabelio.ONEBTRemote.MainControlActivity;
import com.drabelio.ONEBTRemote.R;
import com.ixmezo.melodysmart.BLEError;
import com.ixmezo.melodysmart.DeviceDatabase;
import com.ixmezo.melodysmart.MelodySmartDevice;
import com.ixmezo.melodysmart.MelodySmartListener;

/**
 * The launcher: scans for units, lists them by name and connects to the one tapped. Once
 * connected the control screen opens.
 */
public class ScanActivity extends BleActivity implements MelodySmartListener {

    /**
     * How long one scan runs.
     */
    private static final long SCAN_PERIOD = 10000;

    /**
     * The name of the unit last tapped, null when it advertised none.
     */
    public static String connectedDeviceName;

    private MelodySmartDevice device;
    /**
     * Main-looper handler, so the timed stopScan runs on the UI thread with the views.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<BluetoothDevice> deviceListAdapter;
    private View progressBar, noDevicesView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.title_screen);

        device = MelodySmartDevice.getInstance();
        progressBar = findViewById(R.id.progressBar);

        LinearLayout listOneAmp = (LinearLayout) findViewById(R.id.listOneAmp);
        // Inflated against the list's parent for its layout params but added by hand; it stays
        // hidden until a scan ends empty.
        noDevicesView = getLayoutInflater().inflate(R.layout.no_devices, listOneAmp, false);
        noDevicesView.setVisibility(View.GONE);
        listOneAmp.addView(noDevicesView);

        // Rows are filled here instead of by the adapter's default text, which would be each
        // device's toString; a null or empty name shows the noDeviceName text.
        deviceListAdapter = new ArrayAdapter<BluetoothDevice>(this, R.layout.listitem_device, R.id.device_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                String name = getItem(position).getName();
                ((TextView) row.findViewById(R.id.device_name)).setText(
                        name != null && !name.isEmpty() ? name : getString(R.string.noDeviceName));
                return row;
            }
        };
        ListView deviceList = (ListView) findViewById(R.id.deviceList);
        deviceList.setAdapter(deviceListAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scanning stops before the connect call.
                scanLeDevice(false);
                BluetoothDevice selected = deviceListAdapter.getItem(position);
                // Stored even when null.
                connectedDeviceName = selected.getName();
                device.connect(selected.getAddress());
            }
        });

        findViewById(R.id.selectDeviceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(true);
            }
        });

        findViewById(R.id.textView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ScanActivity.this, HelpActivity.class));
                overridePendingTransition(R.anim.x_enter, R.anim.x_exit);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while this screen is in front; onPause undoes it.
        device.registerListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        scanLeDevice(false);
        // Leaving the screen also ends a running scan.
        device.unregisterListener(this);
    }

    private final Runnable stopScan = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    /**
     * Starts a scan of SCAN_PERIOD with the progress showing, or ends the one running. A scan that
     * ends with no unit found shows the no-devices text.
     */
    private void scanLeDevice(boolean enable) {
        // Drops any pending timed stop, so a restarted scan gets a full SCAN_PERIOD and an early
        // stop is not followed by a second one.
        mHandler.removeCallbacks(stopScan);
        if (enable) {
            // Each new scan starts from an empty list.
            deviceListAdapter.clear();
            noDevicesView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            mHandler.postDelayed(stopScan, SCAN_PERIOD);
            device.startLeScan(leScanCallback);
        } else if (progressBar.getVisibility() == View.VISIBLE) {
            device.stopLeScan(leScanCallback);
            progressBar.setVisibility(View.INVISIBLE);
            // E.g. a scan that found no unit shows the no-devices view; one that found two hides
            // it.
            noDevicesView.setVisibility(deviceListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice found, int rssi, byte[] scanRecord) {
            // Scan results may arrive off the main thread; the adapter is changed only on the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // BluetoothDevice equality is by address, so repeated advertisements from one
                    // unit keep a single row.
                    if (deviceListAdapter.getPosition(found) < 0) {
                        deviceListAdapter.add(found);
                    }
                }
            });
        }
    };

    public void onDeviceConnected() {
        // The connect event may come from a thread other than the main one, so the control screen
        // is started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(ScanActivity.this, MainControlActivity.class));
                overridePendingTransition(R.anim.x_enter, R.anim.x_exit);
            }
        });
    }

    /**
     * The screen only waits for a connection; these events need nothing here.
     */
    public void onDeviceDisconnected(BLEError reason) {
    }

    public void onOtauAvailable() {
    }

    public void onOtauRecovery(DeviceDatabase.DeviceData deviceData) {
    }

    public void onReadRemoteRssi(int rssi) {
    }
}
