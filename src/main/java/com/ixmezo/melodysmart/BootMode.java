package com.ixmezo.melodysmart;

/**
 * Which firmware the module runs: its application, or the OTAU bootloader.
 */
public enum BootMode {
    BOOT_MODE_UNKNOWN,
    BOOT_MODE_APP,
    BOOT_MODE_OTAU
}
