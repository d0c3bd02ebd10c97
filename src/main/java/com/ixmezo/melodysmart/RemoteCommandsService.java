/*
 * Wraps the remote-commands characteristic of the Melody service. send writes a command ending in
 * a carriage return in chunks of up to 20 bytes. While bound, notifications on the same
 * characteristic reach every registered Listener through handleReply. bind and unbind add and
 * remove the internal BLE listener on the BluetoothLeService.
 */
package com.ixmezo.melodysmart;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * AT command service for Melody Smart
 */
public class RemoteCommandsService extends LEService {

	protected static final UUID UUID_REMOTE_COMMANDS = UUID.fromString("818ae306-9c5b-448d-b51a-7add6a5d314d");

	public interface Listener extends ServiceListener {
		void handleReply(byte[] data);
	}

	protected List<Listener> listeners = new ArrayList<Listener>();
	private BLEListener bleListener = new BLEListener() {

		@Override
		protected void onCharacteristicChanged(BluetoothGattCharacteristic ch) {
			// Changes on other characteristics of the same connection are ignored here.
			if (ch.getUuid().equals(UUID_REMOTE_COMMANDS)) {
				for (Listener listener : listeners) {
					listener.handleReply(ch.getValue());
				}
			}
		}

	};

	public boolean send(String command) {

		BluetoothGattCharacteristic ch = mGattService.getCharacteristic(UUID_REMOTE_COMMANDS);
		String cmd = command + "\r";

		// Write the command in chunks of at most 20 bytes
		byte[] buff = cmd.getBytes();
		// With the added carriage return, a 45-byte command becomes 46 bytes and is written as
		// chunks of 20, 20 and 6. The method returns true whatever the writes do.
		for (int offset = 0; offset < buff.length; offset += 20) {
			int size = offset + 20 > buff.length ? buff.length - offset : 20;
			byte[] chunk = Arrays.copyOfRange(buff, offset, offset + size);
			mBluetoothLeService.writeCharacteristic(ch, chunk);
		}
		return true;
	}

	@Override
	protected UUID getUUID() {
		return MELODY_SERVICE_UUID;
	}

	@Override
	protected UUID getNotificationsCharacteristicUUID() {
		return UUID_REMOTE_COMMANDS;
	}

	@Override
	protected List<? extends ServiceListener> getListeners() {
		return listeners;
	}

	public void registerListener(Listener listener) {
		// Null and already-registered listeners are skipped, so each listener receives a given
		// reply once.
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

	@Override
	protected void bind(BluetoothLeService bluetoothLeService) {
		super.bind(bluetoothLeService);
		bluetoothLeService.registerListener(bleListener);
	}

	@Override
	protected void unbind() {
		// When no service is set, unregistration is skipped, so an unbind before any bind doesn't
		// touch a null service.
		if (mBluetoothLeService != null) {
			mBluetoothLeService.unregisterListener(bleListener);
		}
		super.unbind();
	}

}
