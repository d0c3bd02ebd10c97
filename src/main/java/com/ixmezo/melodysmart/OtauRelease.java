package com.ixmezo.melodysmart;

/**
 * A firmware release on the firmware server: its image file and its key file.
 */
public class OtauRelease {
    private final String fileName;
    private final String keyfile;

    public OtauRelease(String fileName, String keyfile) {
        this.fileName = fileName;
        this.keyfile = keyfile;
    }

    public String getFileName() {
        return fileName;
    }

    public String getKeyfile() {
        return keyfile;
    }
}
