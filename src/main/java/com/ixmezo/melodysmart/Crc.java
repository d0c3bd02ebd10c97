package com.ixmezo.melodysmart;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF), the checksum kept in the OTAU
 * image's header words.
 */
class Crc {

    static int of(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
