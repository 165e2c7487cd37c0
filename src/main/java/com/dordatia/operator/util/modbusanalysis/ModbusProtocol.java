package com.dordatia.operator.util.modbusanalysis;

import com.dordatia.operator.common.Crc16Until;
import com.dordatia.operator.util.InverterUpgrade;
import com.dordatia.operator.util.LinKitProtocol;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Modbus requests to the inverter behind a gateway, each in a LinKIT Modbus frame
 * (type LinKitProtocol.TYPE_MODBUS). In ASCII mode (WifiGatewayFragment.MOD_SF == 0, the default)
 * the content is ':' + slave, function, register and data as uppercase hex + LRC + CRLF; the
 * gateway answers the same way (":0104" + byte count + data + LRC + CRLF), so readers take the
 * function at characters 3-4, the byte count at 5-6 and the data from 7. Otherwise the content is
 * the RTU request with its CRC16, low byte first. Registers are given in decimal here.
 */
public final class ModbusProtocol {

    /** Slave address of the inverter. */
    public static final int SLAVE = 1;

    // Registers of the screenless inverter.
    public static final int R_BASIC_INFO = 10000;
    public static final int BASIC_INFO_WORDS = 22;
    public static final int R_MODE = 47;
    public static final int R_DSP_VERSION = 2564;
    public static final int R_CURRENT_ALARM = 2600;
    public static final int R_GRID_THDV = 2610;
    public static final int R_GRID_THDI = 2613;
    public static final int RW_ON_OFF = 10500;
    public static final int RW_LCD_VERSION = 10497;
    public static final int RW_GRID_CODE = 10508;
    public static final int RW_NEUTRAL_LINE = 10509;
    public static final int RW_PV_CONNECTION = 10510;
    public static final int RW_PV_CODE = 10511;
    public static final int RW_SYNC_TIME = 11010;
    public static final int RW_RS485_ADDRESS = 11014;
    public static final int RW_RS485_RATE = 11015;
    public static final int RW_PASSWORD = 11020;

    private ModbusProtocol() {
    }

    /** WifiGatewayFragment.MOD_SF as last set (0 = Modbus ASCII), read where the class exists. */
    public static boolean isAsciiMode() {
        try {
            Class<?> c = Class.forName("com.dordatia.operator.ui.fragment.ble.WifiGatewayFragment");
            return c.getField("MOD_SF").getInt(null) == 0;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return true;
        }
    }

    // ---------------------------------------------------------------- framing

    /** LRC of hex text: the two's complement of the sum of its bytes, as 0..255. */
    public static int getLrcData(String hex) {
        int sum = 0;
        String h = hex == null ? "" : hex.trim();
        for (int i = 0; i + 1 < h.length(); i += 2) {
            sum += Integer.parseInt(h.substring(i, i + 2), 16);
        }
        return (-sum) & 0xFF;
    }

    /** A frame of ':' + body + LRC + CRLF (body is slave, function and data as hex). */
    public static byte[] asciiFrame(String body) {
        String b = body.toUpperCase(Locale.US);
        String text = ":" + b + new String(InverterUpgrade.int2CharacterList(getLrcData(b), 1)) + "\r\n";
        return LinKitProtocol.frame(LinKitProtocol.TYPE_MODBUS, text.getBytes(StandardCharsets.US_ASCII));
    }

    /** A frame of the RTU request for body (hex) followed by its CRC16, low byte first. */
    public static byte[] rtuFrame(String body) {
        byte[] pdu = hexToBytes(body);
        int crc = Crc16Until.getCrc3(pdu);
        byte[] rtu = new byte[pdu.length + 2];
        System.arraycopy(pdu, 0, rtu, 0, pdu.length);
        rtu[pdu.length] = (byte) (crc & 0xFF);
        rtu[pdu.length + 1] = (byte) ((crc >> 8) & 0xFF);
        return LinKitProtocol.frame(LinKitProtocol.TYPE_MODBUS, rtu);
    }

    private static byte[] request(String body) {
        return isAsciiMode() ? asciiFrame(body) : rtuFrame(body);
    }

    private static String hex(int value, int bytes) {
        return new String(InverterUpgrade.int2CharacterList(value, bytes));
    }

    private static byte[] hexToBytes(String hex) {
        String h = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] ret = new byte[h.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
        }
        return ret;
    }

    private static byte[] read(int function, String address, int count) {
        return request(hex(SLAVE, 1) + hex(function, 1) + address + hex(count, 2));
    }

    private static byte[] read(int function, int address, int count) {
        return read(function, hex(address, 2), count);
    }

    /** Function 0x10: words registers from address with the data hex (padded or cut to fit). */
    private static byte[] writeMultiple(int address, int words, String dataHex) {
        StringBuilder data = new StringBuilder(dataHex == null ? "" : dataHex.replace(" ", "").toUpperCase(Locale.US));
        while (data.length() < words * 4) {
            data.insert(0, '0');
        }
        String d = data.substring(data.length() - words * 4);
        return request(hex(SLAVE, 1) + "10" + hex(address, 2) + hex(words, 2) + hex(words * 2, 1) + d);
    }

    /** Function 0x06: one register. */
    private static byte[] writeSingle(int address, String valueHex) {
        return request(hex(SLAVE, 1) + "06" + hex(address, 2) + valueHex);
    }

    // ---------------------------------------------------------------- reads

    /** Function 0x03 from the 4 hex characters of address. */
    public static byte[] getHoldingModbusCommand(char[] address, int count) {
        return read(3, new String(address), count);
    }

    /** Function 0x04 from the 4 hex characters of address. */
    public static byte[] getInputModbusCommand(char[] address, int count) {
        return read(4, new String(address), count);
    }

    /** The function given in decimal text ("3" or "4"; anything else reads input registers). */
    public static byte[] getInputModbusCommand(String readFunction, char[] address, int count) {
        int function = 4;
        try {
            if (readFunction != null) {
                function = Integer.parseInt(readFunction.trim());
            }
        } catch (NumberFormatException ignored) {
        }
        return read(function, new String(address), count);
    }

    public static byte[] getBasicInfo() {
        return read(4, R_BASIC_INFO, BASIC_INFO_WORDS);
    }

    public static byte[] getMode() {
        return read(4, R_MODE, 1);
    }

    public static byte[] getDspVer() {
        return read(4, R_DSP_VERSION, 1);
    }

    /** Three registers up to the LCD version: LcdlessFirmChooseFragment takes it from the third. */
    public static byte[] getLcdVersion() {
        return read(3, RW_LCD_VERSION - 2, 3);
    }

    public static byte[] getGridThdv() {
        return read(4, R_GRID_THDV, 3);
    }

    public static byte[] getGridThdi() {
        return read(4, R_GRID_THDI, 3);
    }

    public static byte[] getGridCode() {
        return read(3, RW_GRID_CODE, 1);
    }

    public static byte[] getNeutralLine() {
        return read(3, RW_NEUTRAL_LINE, 1);
    }

    public static byte[] getPassword() {
        return read(3, RW_PASSWORD, 1);
    }

    public static byte[] getOnOffStatus() {
        return read(3, RW_ON_OFF, 1);
    }

    public static byte[] getRS485() {
        return read(3, RW_RS485_ADDRESS, 1);
    }

    public static byte[] getRS485Rate() {
        return read(3, RW_RS485_RATE, 1);
    }

    public static byte[] getPVInputMode() {
        return read(3, RW_PV_CONNECTION, 1);
    }

    public static byte[] getPVCode() {
        return read(3, RW_PV_CODE, 1);
    }

    /** count registers from address, holding (0x03) or input (0x04). */
    public static byte[] getRunningStatus(int address, int count, boolean holding) {
        return read(holding ? 3 : 4, address, count);
    }

    /** One page of history chart data: count records from address (the vendor read 0x42). */
    public static byte[] getChartCommand(int address, int count) {
        return read(0x42, address, count);
    }

    /** One bag of a fault recording: num input registers from startAddr + position. */
    public static byte[] getFaultRecordingByBag(int startAddr, int num, int position, int bag, int lastRead) {
        return read(4, startAddr + position, num);
    }

    // ---------------------------------------------------------------- writes

    /** value to address: one register (0x06) when isShort, else two registers (0x10, high word first). */
    public static byte[] getSetRegister(int address, int value, boolean isShort) {
        if (isShort) {
            return writeSingle(address, hex(value, 2));
        }
        return writeMultiple(address, 2, hex(value, 4));
    }

    public static byte[] getWriteStrValueCmdByteArray(int address, int words, String hex) {
        return writeMultiple(address, words, hex);
    }

    /** On/off: the 4 hex characters written to RW_ON_OFF (0x06). */
    public static byte[] getSetOnOff(char[] value) {
        return writeSingle(RW_ON_OFF, new String(value));
    }

    public static byte[] getSetGridCodeNeutralLine(int gridCode, int neutralLine) {
        return writeMultiple(RW_GRID_CODE, 2, hex(gridCode, 2) + hex(neutralLine, 2));
    }

    public static byte[] getSetPvConnection(int value) {
        return writeMultiple(RW_PV_CONNECTION, 1, hex(value, 2));
    }

    /**
     * "yyyyMMddHHmmss" as the four clock registers before the RS485 address (11014): the year in
     * one register, then month, day, hour, minute and second a byte each, padded with "00".
     */
    public static byte[] getSetSyncTime(String time) {
        String t = time == null ? "" : time.replaceAll("[^0-9]", "");
        StringBuilder data = new StringBuilder();
        if (t.length() >= 14) {
            data.append(hex(Integer.parseInt(t.substring(0, 4)), 2));
            for (int i = 4; i < 14; i += 2) {
                data.append(hex(Integer.parseInt(t.substring(i, i + 2)), 1));
            }
            data.append("00");
        }
        return writeMultiple(RW_SYNC_TIME, 4, data.toString());
    }

    public static byte[] getSetRs485(int rate) {
        return writeMultiple(RW_RS485_RATE, 1, hex(rate, 2));
    }

    public static byte[] getSetModbusAddress(int address) {
        return writeMultiple(RW_RS485_ADDRESS, 1, hex(address, 2));
    }

    // ---------------------------------------------------------------- replies (ASCII)

    /** The function code at characters 3-4, or -1. */
    public static int getType(char[] content) {
        if (content == null || content.length < 5) {
            return -1;
        }
        try {
            return Integer.parseInt(new String(content, 3, 2), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Characters 5-8: the register of a request or of a write echo. */
    public static char[] getAddrStartChars(char[] content) {
        if (content == null || content.length < 9) {
            return new char[0];
        }
        char[] ret = new char[4];
        System.arraycopy(content, 5, ret, 0, 4);
        return ret;
    }

    public static int charArr2Int(char[] chars) {
        try {
            return Integer.parseInt(new String(chars).trim(), 16);
        } catch (NumberFormatException | NullPointerException e) {
            return -1;
        }
    }

    public static String charsArr2String(char[] chars) {
        return chars == null ? "" : new String(chars);
    }

    /** True when the request or write echo in content addresses register address. */
    public static boolean isSameAddress(int address, String content) {
        return content != null && charArr2Int(getAddrStartChars(content.toCharArray())) == address;
    }

    /** The n-th (1-based) register of a read reply as 4 hex characters ("" when absent). */
    public static String getValue(String reply, int n) {
        int start = 7 + (n - 1) * 4;
        if (reply == null || reply.length() < start + 4) {
            return "";
        }
        return reply.substring(start, start + 4);
    }
}
