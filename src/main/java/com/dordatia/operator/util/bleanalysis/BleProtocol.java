package com.dordatia.operator.util.bleanalysis;

import com.dordatia.operator.common.Crc16Until;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Frames of the dongle gateway over BLE (the same frames smart_link's DgPacket builds):
 * <pre>
 *  0x50 | type | length (2 bytes, big-endian) | content | CRC16 high | CRC16 low
 * </pre>
 * length counts the content and the two CRC bytes, so a whole frame is length + 4 bytes. The CRC
 * ({@link Crc16Until#calcCrc16}) covers everything before it. Requests carry JSON or nothing; the
 * gateway answers with the request's type and JSON content ({"r":0} for success).
 * Commands are built the same way each time, so callers may match a reply to its command by
 * comparing the bytes.
 */
public class BleProtocol {

    public static final byte FLAG = 0x50;

    /** Login: empty content; any reply of this type means logged in. */
    public static final byte TYPE_LOGIN = 0x00;
    /** Keep-alive: empty content. */
    public static final byte TYPE_KEEP_ALIVE = 0x01;
    /** Gateway status: empty content, the status JSON back. */
    public static final byte TYPE_GATEWAY_STATUS = 0x02;
    /** Read Modbus registers: {"getMb":{...}}, back {"r":0,"v":"hex"}. */
    public static final byte TYPE_READ_MODBUS = 0x06;
    /** Write Modbus registers: {"setMb":{...}}, back {"r":0}. */
    public static final byte TYPE_WRITE_MODBUS = 0x07;
    /** Save the cellular APN: {"setApn":{...}}, back {"r":0}. */
    public static final byte TYPE_SET_APN = 0x0D;
    /** The protocols of the connected inverters: empty content, back [{"pId":..,"idL":[{"s":..,"e":..}]}]. */
    public static final byte TYPE_GATEWAY_PROTOCOL = 0x20;

    private static final byte NOT_A_FRAME = -1;

    public static byte[] getLoginChallenge() {
        return getCommandByContent(new byte[0], TYPE_LOGIN);
    }

    public static byte[] getKeepAlive() {
        return getCommandByContent(new byte[0], TYPE_KEEP_ALIVE);
    }

    public static byte[] getGatewayStatusInfo() {
        return getCommandByContent(new byte[0], TYPE_GATEWAY_STATUS);
    }

    public static byte[] getGatewayProtocol() {
        return getCommandByContent(new byte[0], TYPE_GATEWAY_PROTOCOL);
    }

    /**
     * Reads count registers from startAddr of Modbus device modbusId with the function code
     * functionCode: {"getMb":{"id":modbusId,"s":startAddr,"n":count,"f":functionCode}}.
     */
    public static byte[] getReadModbusRegister(int modbusId, int startAddr, int count, int functionCode) {
        String json = "{\"getMb\":{\"id\":" + modbusId + ",\"s\":" + startAddr + ",\"n\":" + count
                + ",\"f\":" + functionCode + "}}";
        return getCommandByContent(json.getBytes(StandardCharsets.UTF_8), TYPE_READ_MODBUS);
    }

    /** As above, with the function code as the protocol files give it (a decimal string; 3 when absent). */
    public static byte[] getReadModbusRegister(int modbusId, int startAddr, int count, String functionCode) {
        return getReadModbusRegister(modbusId, startAddr, count, parseCode(functionCode, 3));
    }

    /**
     * Writes count registers from startAddr with the hex value (4 digits a register):
     * {"setMb":{"id":modbusId,"s":startAddr,"n":count,"f":functionCode,"v":"hex"}}.
     */
    public static byte[] getWriteModbusRegister(int modbusId, int startAddr, int count, String hexValue, int functionCode) {
        String json = "{\"setMb\":{\"id\":" + modbusId + ",\"s\":" + startAddr + ",\"n\":" + count
                + ",\"f\":" + functionCode + ",\"v\":" + JSONObject.quote(hexValue == null ? "" : hexValue) + "}}";
        return getCommandByContent(json.getBytes(StandardCharsets.UTF_8), TYPE_WRITE_MODBUS);
    }

    /**
     * The APN settings held in BleAnalysis's gateway status (as the cellular screen edited them):
     * {"setApn":{"autoApn":..,"sApna":..,"sApnn":..,"sApnp":..,"sApnu":..}}.
     */
    public static byte[] getApnInfo() {
        GatewayStatusInfo info = BleAnalysis.getInstance().getGatewayStatusInfo();
        JSONObject apn = new JSONObject();
        try {
            apn.put("autoApn", info.getAutoApn() == null ? 1 : info.getAutoApn());
            apn.put("sApna", info.getSApna() == null ? 0 : info.getSApna());
            apn.put("sApnn", info.getSApnn() == null ? "" : info.getSApnn());
            apn.put("sApnp", info.getSApnp() == null ? "" : info.getSApnp());
            apn.put("sApnu", info.getSApnu() == null ? "" : info.getSApnu());
            JSONObject root = new JSONObject();
            root.put("setApn", apn);
            return getCommandByContent(root.toString().getBytes(StandardCharsets.UTF_8), TYPE_SET_APN);
        } catch (Exception e) {
            return getCommandByContent(new byte[0], TYPE_SET_APN);
        }
    }

    /** A whole frame of the given type around content (null counts as empty). */
    public static byte[] getCommandByContent(byte[] content, byte type) {
        byte[] body = content == null ? new byte[0] : content;
        int length = body.length + 2;
        byte[] frame = new byte[length + 4];
        frame[0] = FLAG;
        frame[1] = type;
        frame[2] = (byte) ((length >> 8) & 0xFF);
        frame[3] = (byte) (length & 0xFF);
        System.arraycopy(body, 0, frame, 4, body.length);
        int crc = Crc16Until.calcCrc16(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) ((crc >> 8) & 0xFF);
        frame[frame.length - 1] = (byte) (crc & 0xFF);
        return frame;
    }

    /** The type byte of a frame; -1 when the bytes are no frame start. */
    public static byte getDataType(byte[] data) {
        if (data == null || data.length < 4 || data[0] != FLAG) {
            return NOT_A_FRAME;
        }
        return data[1];
    }

    /** The length field (content + CRC); 0 when the bytes are no frame start. */
    public static int getDataLen(byte[] data) {
        if (data == null || data.length < 4 || data[0] != FLAG) {
            return 0;
        }
        return ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
    }

    /** Whether the bytes hold a whole frame (a frame start and at least length + 4 bytes). */
    public static boolean isAllCommand(byte[] data) {
        return data != null && data.length >= 6 && data[0] == FLAG && data.length >= getDataLen(data) + 4;
    }

    /** The content of a whole frame; null when the frame is incomplete. */
    public static byte[] getDataContent(byte[] data) {
        if (!isAllCommand(data)) {
            return null;
        }
        int end = getDataLen(data) + 4 - 2;
        if (end < 4) {
            return new byte[0];
        }
        byte[] content = new byte[end - 4];
        System.arraycopy(data, 4, content, 0, content.length);
        return content;
    }

    /** Whether a JSON reply says success ("r" is 0). */
    public static boolean isSuccessResponse(String response) {
        if (response == null) {
            return false;
        }
        try {
            return new JSONObject(response.trim()).optInt("r", -1) == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static int parseCode(String code, int fallback) {
        if (code == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
