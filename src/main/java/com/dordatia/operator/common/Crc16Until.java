package com.dordatia.operator.common;

/**
 * CRC-16 as Modbus RTU uses it (polynomial 0xA001 reflected, start 0xFFFF). Device frames and
 * firmware blocks carry it too.
 */
public final class Crc16Until {

    private Crc16Until() {
    }

    /** The CRC of len bytes of data from offset, as a value from 0 to 0xFFFF. */
    public static int calcCrc16(byte[] data, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** The CRC of the whole array. */
    public static int getCrc3(byte[] data) {
        return calcCrc16(data, 0, data.length);
    }
}
