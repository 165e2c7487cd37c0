package com.dordatia.stubs.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.IntFunction;

/**
 * Part of the stand-in device (see DeviceServer), a stand-in for the inverters on a gateway's
 * RS485 port: Modbus requests in ASCII (':' + hex + LRC + CRLF) or RTU (bytes + CRC-16/Modbus, low
 * byte first) answered from the slaves' RegisterMaps, in the encoding of the request. Functions
 * 0x03/0x04 (and the vendor reads 0x42/0x49) read, 0x06 and 0x10 write; a refused request gets the
 * exception reply (function | 0x80, code). A request with a wrong LRC/CRC, or for a slave that is
 * not on the bus, gets no reply (null), as on a real bus.
 */
final class ModbusWire {

    private ModbusWire() {
    }

    /** CRC-16/Modbus (reflected 0xA001, start 0xFFFF). */
    static int crc16(byte[] data, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    /** LRC: two's complement of the byte sum. */
    static int lrc(byte[] data, int offset, int len) {
        int sum = 0;
        for (int i = offset; i < offset + len; i++) {
            sum += data[i] & 0xFF;
        }
        return (-sum) & 0xFF;
    }

    static boolean isAscii(byte[] content) {
        return content.length > 0 && content[0] == ':';
    }

    /** The reply to a request (ASCII or RTU by its first byte), or null when none is due. */
    static byte[] answer(byte[] content, IntFunction<RegisterMap> slaves) {
        if (isAscii(content)) {
            String text = new String(content, StandardCharsets.US_ASCII).trim();
            byte[] frame = hexToBytes(text.substring(1));
            if (frame == null || frame.length < 3 || lrc(frame, 0, frame.length - 1) != (frame[frame.length - 1] & 0xFF)) {
                return null;
            }
            byte[] pdu = java.util.Arrays.copyOf(frame, frame.length - 1);
            byte[] reply = handle(pdu, slaves);
            if (reply == null) {
                return null;
            }
            String body = toHex(reply) + String.format(Locale.US, "%02X", lrc(reply, 0, reply.length));
            return (":" + body + "\r\n").getBytes(StandardCharsets.US_ASCII);
        }
        if (content.length < 4) {
            return null;
        }
        int crc = crc16(content, 0, content.length - 2);
        if ((content[content.length - 2] & 0xFF) != (crc & 0xFF) || (content[content.length - 1] & 0xFF) != (crc >>> 8)) {
            return null;
        }
        byte[] reply = handle(java.util.Arrays.copyOf(content, content.length - 2), slaves);
        if (reply == null) {
            return null;
        }
        int rc = crc16(reply, 0, reply.length);
        byte[] ret = java.util.Arrays.copyOf(reply, reply.length + 2);
        ret[reply.length] = (byte) (rc & 0xFF);
        ret[reply.length + 1] = (byte) (rc >>> 8);
        return ret;
    }

    /** slave + PDU in, slave + reply PDU out (without LRC/CRC). */
    private static byte[] handle(byte[] req, IntFunction<RegisterMap> slaves) {
        int slave = req[0] & 0xFF;
        int fn = req[1] & 0xFF;
        RegisterMap map = slaves.apply(slave);
        if (map == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(slave);
        try {
            switch (fn) {
                case 0x42:
                case 0x49: {
                    need(req, 6);
                    byte[] bytes = map.records(u16(req, 2), u16(req, 4));
                    out.write(fn);
                    out.write(bytes.length);
                    out.write(bytes, 0, bytes.length);
                    break;
                }
                case 0x03:
                case 0x04: {
                    need(req, 6);
                    int[] values = map.read(fn, u16(req, 2), u16(req, 4));
                    out.write(fn);
                    out.write(values.length * 2);
                    for (int v : values) {
                        out.write(v >>> 8);
                        out.write(v & 0xFF);
                    }
                    break;
                }
                case 0x06: {
                    need(req, 6);
                    map.write(u16(req, 2), new int[]{u16(req, 4)});
                    out.write(req, 1, 5);
                    break;
                }
                case 0x10: {
                    if (req.length >= 5 && u16(req, 2) >= 0xFD00) {
                        // the bootloader's writes: one byte of register count, then the data
                        map.boot.write(u16(req, 2), java.util.Arrays.copyOfRange(req, 5, req.length));
                        out.write(req, 1, 4);
                        break;
                    }
                    need(req, 7);
                    int count = u16(req, 4);
                    int bytes = req[6] & 0xFF;
                    if (bytes != count * 2 || req.length < 7 + bytes) {
                        throw new RegisterMap.ModbusException(0x03, "byte count " + bytes + " for " + count);
                    }
                    int[] values = new int[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = u16(req, 7 + 2 * i);
                    }
                    map.write(u16(req, 2), values);
                    out.write(req, 1, 5);
                    break;
                }
                default:
                    throw new RegisterMap.ModbusException(0x01, "function " + fn);
            }
        } catch (RegisterMap.ModbusException e) {
            out.reset();
            out.write(slave);
            out.write(fn | 0x80);
            out.write(e.code);
        }
        return out.toByteArray();
    }

    private static void need(byte[] req, int len) throws RegisterMap.ModbusException {
        if (req.length < len) {
            throw new RegisterMap.ModbusException(0x03, "short request");
        }
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02X", x & 0xFF));
        }
        return sb.toString();
    }

    static String wordsHex(int[] words) {
        StringBuilder sb = new StringBuilder();
        for (int w : words) {
            sb.append(String.format(Locale.US, "%04X", w & 0xFFFF));
        }
        return sb.toString();
    }

    /** Hex text to bytes, or null when it is not hex of whole bytes. */
    static byte[] hexToBytes(String hex) {
        String h = hex.trim();
        if (h.length() % 2 != 0) {
            return null;
        }
        byte[] ret = new byte[h.length() / 2];
        try {
            for (int i = 0; i < ret.length; i++) {
                ret[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return ret;
    }

    /** Hex text of whole words to register values, or null. */
    static int[] hexToWords(String hex) {
        byte[] b = hexToBytes(hex);
        if (b == null || b.length % 2 != 0) {
            return null;
        }
        int[] ret = new int[b.length / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = u16(b, 2 * i);
        }
        return ret;
    }
}
