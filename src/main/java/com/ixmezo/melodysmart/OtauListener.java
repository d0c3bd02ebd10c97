package com.ixmezo.melodysmart;

/**
 * Progress and end of a firmware update, and the module's version.
 */
public interface OtauListener {

    void onOtauFinished(OtauStatus.Result result, OtauStatus.Error error);

    void onOtauProgressChanged(int percent);

    void onDeviceVersionRead(int major, int minor, int patch);
}
