package com.ixmezo.melodysmart;

/**
 * Interface that all BLE service listeners must implement to be notified about notifications / indications enablement
 */
public interface ServiceListener {

	/**
	 * status carries whether enabling notifications or indications succeeded.
	 */
	void onNotificationsEnabled(boolean status);
}
