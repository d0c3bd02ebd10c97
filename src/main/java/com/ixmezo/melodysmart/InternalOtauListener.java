package com.ixmezo.melodysmart;

/**
 * The steps of {@link OtauManager} that {@link MelodySmartDevice} sequences.
 */
interface InternalOtauListener {

    void onOtauServiceAvailable();

    void onBootLoaderAvailable();

    void onBootloaderVersionRead(Integer version);

    void onKeysRead();

    void onImagePrepared();
}
