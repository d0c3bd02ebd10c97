package com.ixmezo.melodysmart;

/**
 * Why a link ended: the GATT status of the disconnection (0 when it was asked for).
 */
public class BLEError {
    private final int status;

    public BLEError(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
