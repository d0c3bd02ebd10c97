/*
 * Defines the status types for an over-the-air firmware update: error codes with user-facing
 * messages, the internal steps of the update, and its final result.
 */
package com.ixmezo.melodysmart;

/**
 * Various constants, enums and status used internally to control the OTAU process.
 */
public class OtauStatus {

	/**
	 * Failures carry negative codes from -1 to -6, and NO_ERROR is 0. needsReconnection is true
	 * only for timeout, pairing, bonding and upgrade failures, and false for download and
	 * image-file problems.
	 */
	public enum Error {

		DOWNLOAD_FAILED(-1,				"could not download the OTAU image. Please check your connection is working.", false),
		INVALID_OTAU_FILES(-2,			"provided OTAU image is not correct. Please, download the list of OTAU images and restart OTAU.", false),
		DEVICE_TIMEOUT(-3,				"could not read from or connect to the Melody Smart device. Please reconnect and restart OTAU. " +
										"If the error persist, try remove any bonding with your Melody Smart device, turn the bluetooth off and on again and reconnect.", true),
		PAIRING_FAILED(-4,				"could not pair to the Melody Smart device. Please make sure to accept the incomming pairing request", true),
		BONDING_FAILED(-5,				"the Melody Smart device is bonded but there was a problem with the link keys. " +
										"Please remove bonding, reconnect and restart OTAU", true),
		UPGRADE_FAILED(-6,				"there was an error while upgrading the FW and MelodySmart disconnected. Please remove bonding if necessary, reconnect and restart OTAU", true),
		NO_ERROR(0,						"No error", false);

		private int code;
		private String message;
		private boolean needsReconnection;

		private Error(int code, String message, boolean needsReconnection) {
			this.code = code;
			this.message = message;
			this.needsReconnection = needsReconnection;
		}

		public String getMessage() {
			return message;
		}

		public int getCode() {
			return code;
		}

		public boolean needsReconnection() {
			return needsReconnection;
		}
	}

	protected enum State {
		NONE,
		PREPARE_IMAGE,
		CHECKSUM,
		READ_CSKEYS,
		RECONNECTING,
		BONDING,
		BOOTLOADER_VERSION,
		PROGRESS,
		COMPLETED,
		FAILED,

		;

		/**
		 * True for BONDING and the four states declared after it. NONE and the image preparation,
		 * checksum, key-reading and reconnecting steps return false.
		 */
		protected boolean didConnectInOtauMode() {
			return (this == BONDING || this == BOOTLOADER_VERSION || this == PROGRESS || this == COMPLETED || this == FAILED);
		}
	}

	public enum Result {
		COMPLETED,
		FAILED
	}



}
