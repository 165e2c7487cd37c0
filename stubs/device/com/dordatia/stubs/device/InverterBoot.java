package com.dordatia.stubs.device;

import java.io.ByteArrayOutputStream;

/**
 * Part of the stand-in device (see DeviceServer), a stand-in for the bootloader of a screenless
 * inverter, as DirectConnectedInverterUpgradeViewModel drives it over LinKIT Modbus frames. Its
 * writes (function 0x10) carry one byte of register count and no byte count: 0xFF00 chooses the
 * MCU (first word 1 DSP, 2 LCD, 3 EXHMI, then the firmware parameter, whose first word is the
 * version the file brings); 0xFE00 announces the file (frames, 32-bit size); 0xFD00 takes one
 * frame (index, 32-bit flash address, up to 128 bytes), which must come in order, at its address
 * and with its length; 0xFF0F (frame count) leaves the bootloader: with the whole file received
 * the inverter restarts into it and the MCU's version register reads the new version. A frame out
 * of order or of a wrong length, or an exit before the file is whole, is refused (exception 03).
 * The status registers (0xFF0A.., 0xFF0E) read as plain registers of the RegisterMap.
 */
final class InverterBoot {
    static final int CHOOSE_MCU = 0xFF00;
    static final int FILE_INFO = 0xFE00;
    static final int FRAME = 0xFD00;
    static final int EXIT = 0xFF0F;
    private static final int FRAME_SIZE = 128;
    private static final int DSP_BASE = 0x84000;

    private final RegisterMap inverter;
    private int module;
    private int version;
    private int frames;
    private int size;
    private int next;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    InverterBoot(RegisterMap inverter) {
        this.inverter = inverter;
    }

    /** A bootloader write: data are the bytes after the count byte. */
    synchronized void write(int address, byte[] data) throws RegisterMap.ModbusException {
        switch (address) {
            case CHOOSE_MCU:
                need(data, 2);
                module = word(data, 0);
                version = data.length >= 4 ? word(data, 2) : 0;
                frames = 0;
                return;
            case FILE_INFO:
                need(data, 6);
                if (module == 0) {
                    throw new RegisterMap.ModbusException(0x03, "no MCU chosen");
                }
                frames = word(data, 0);
                size = (word(data, 2) << 16) | word(data, 4);
                next = 1;
                image.reset();
                return;
            case FRAME: {
                need(data, 6);
                int index = word(data, 0);
                int at = (word(data, 2) << 16) | word(data, 4);
                int length = Math.min(FRAME_SIZE, size - image.size());
                int base = module == 1 ? DSP_BASE : 0;
                if (frames == 0 || index != next || at != base + (index - 1) * FRAME_SIZE || data.length - 6 != length) {
                    throw new RegisterMap.ModbusException(0x03, "frame " + index + " (expected " + next + ")");
                }
                image.write(data, 6, length);
                next++;
                return;
            }
            case EXIT:
                need(data, 2);
                if (frames == 0 || word(data, 0) != frames || next != frames + 1 || image.size() != size) {
                    throw new RegisterMap.ModbusException(0x03, "file not whole");
                }
                // restarted into the new firmware
                int register = module == 1 ? RegisterMap.R_DSP_VERSION : module == 2 ? RegisterMap.RW_LCD_VERSION
                        : RegisterMap.R_EXHMI_VERSION;
                inverter.flash(register, version);
                inverter.flash(0xFF0E, version);
                frames = 0;
                module = 0;
                return;
            default:
                throw new RegisterMap.ModbusException(0x02, "bootloader register " + address);
        }
    }

    private static void need(byte[] data, int length) throws RegisterMap.ModbusException {
        if (data.length < length) {
            throw new RegisterMap.ModbusException(0x03, "short data");
        }
    }

    private static int word(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }
}
