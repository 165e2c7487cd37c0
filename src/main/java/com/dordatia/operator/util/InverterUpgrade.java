package com.dordatia.operator.util;

import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;

import java.util.List;
import java.util.Locale;

/**
 * Modbus ASCII pieces for the inverter bootloader of a screenless inverter and the hex-character
 * helpers the Modbus screens build requests with. A request is ':' + slave + function + register
 * + data + LRC + CRLF, carried in a LinKIT Modbus frame.
 * Bootloader registers: 0xFF00 choose MCU, 0xFF0A enter boot mode (reads the mode back),
 * 0xFF0D bootloader status, 0xFE00 file info, 0xFD00 file data, 0xFF0F leave bootloader,
 * 0xFF0E firmware version.
 */
public final class InverterUpgrade {

    /** Slave address of the directly connected inverter. */
    public static final char[] mModAddress = {'0', '1'};
    public static final char[] mSendBinFunc = {'1', '0'};
    public static final char[] mSendBinAddr = {'F', 'D', '0', '0'};
    public static final char[] mReadBinInfoFunc = {'1', '0'};
    public static final char[] mReadBinInfoAddr = {'F', 'E', '0', '0'};
    public static final char[] mExitBootloaderFunc = {'1', '0'};
    public static final char[] mExitBootloaderAddr = {'F', 'F', '0', 'F'};

    private static final int ADDR_CHOOSE_MCU = 0xFF00;
    private static final int ADDR_BOOT_MODE = 0xFF0A;
    private static final int ADDR_BOOT_STATUS = 0xFF0D;
    private static final int ADDR_VERSION = 0xFF0E;

    private InverterUpgrade() {
    }

    /** value as byteCount bytes of uppercase hex, e.g. (10507, 2) gives "290B". */
    public static char[] int2CharacterList(int value, int byteCount) {
        int chars = byteCount * 2;
        String hex = Long.toHexString(value & 0xFFFFFFFFL).toUpperCase(Locale.US);
        if (hex.length() > chars) {
            hex = hex.substring(hex.length() - chars);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = hex.length(); i < chars; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString().toCharArray();
    }

    public static String charList2String(List<Character> chars) {
        StringBuilder sb = new StringBuilder();
        if (chars != null) {
            for (Character c : chars) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The Modbus ASCII LRC of hex text (two's complement of the byte sum). */
    public static int getLrcData(String hex) {
        return ModbusProtocol.getLrcData(hex);
    }

    /** Bytes as uppercase hex characters, two per byte. */
    public static char[] byteArrayToCharArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format(Locale.US, "%02X", b & 0xFF));
            }
        }
        return sb.toString().toCharArray();
    }

    /**
     * A LinKIT Modbus frame around a finished ASCII request (':' ... LRC); CRLF is added. head is
     * put before the text (callers pass an empty array).
     */
    public static byte[] decoByLinkitProtocal(byte[] head, List<Character> chars) {
        String text = charList2String(chars);
        if (text.isEmpty()) {
            return new byte[0];
        }
        byte[] content = LinKitProtocol.byteMerger(head, (text + "\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        return LinKitProtocol.frame(LinKitProtocol.TYPE_MODBUS, content);
    }

    private static byte[] bootloaderRequest(String function, int address, String dataHex) {
        StringBuilder sb = new StringBuilder();
        sb.append(mModAddress).append(function).append(int2CharacterList(address, 2));
        sb.append(dataHex);
        return ModbusProtocol.asciiFrame(sb.toString());
    }

    /** Read of the bootloader status register (0xFF0D). */
    public static byte[] isBootloaderStatus() {
        return bootloaderRequest("03", ADDR_BOOT_STATUS, "0001");
    }

    /** Switches the inverter to its bootloader; the reply carries the mode in its third register. */
    public static byte[] changeInverterToBootStatus() {
        return bootloaderRequest("03", ADDR_BOOT_MODE, "0004");
    }

    /** Read of the firmware version after the upgrade (0xFF0E). */
    public static byte[] getInverterVersionData() {
        return bootloaderRequest("03", ADDR_VERSION, "0001");
    }

    /**
     * Chooses the MCU to upgrade (0xFF00): the register count (one byte), one register of module
     * code (1 DSP, 2 LCD, 3 EXHMI, else 0) followed by the firmware parameter's hex text.
     */
    public static byte[] getNewChooseMcuData(String module, String firmwareParameter) {
        int code;
        if ("DSP".equalsIgnoreCase(module)) {
            code = 1;
        } else if ("LCD".equalsIgnoreCase(module)) {
            code = 2;
        } else if ("EXHMI".equalsIgnoreCase(module)) {
            code = 3;
        } else {
            code = 0;
        }
        String param = firmwareParameter == null ? "" : firmwareParameter.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        if (param.length() % 4 != 0) {
            param = param + "0000".substring(param.length() % 4);
        }
        String data = new String(int2CharacterList(code, 2)) + param;
        // as the bootloader's other writes (file info, frames, exit): one byte of register count
        return bootloaderRequest("10", ADDR_CHOOSE_MCU, new String(int2CharacterList(data.length() / 4, 1)) + data);
    }
}
