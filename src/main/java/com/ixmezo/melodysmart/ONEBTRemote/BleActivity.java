package com.ixmezo.melodysmart.ONEBTRemote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import com.ixmezo.melodysmart.MelodySmartDevice;

/**
 * Base of the app's Bluetooth screens: it sets MelodySmartDevice up for the application and, while
 * Bluetooth is off, asks the user to turn it on.
 */
public class BleActivity extends Activity {

    protected static final int REQUEST_ENABLE_BT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelodySmartDevice.getInstance().init(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && !adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without Bluetooth the screen can do nothing, so a refusal closes it.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
