/*
 * Pins the byte-level rules of LinKitProtocol and ModbusProtocol. A frame is a 0x50 marker, a type
 * byte, a two-byte big-endian content length, the content, and two zero bytes. The tests also
 * cover OK and ERROR reply detection, Modbus ASCII frames ending in an LRC, and RTU frames ending
 * in a low-byte-first CRC. The last test feeds settings, status and register replies to the
 * Analysis singleton and reads them back through its getters.
 */
package com.dordatia.operator.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dordatia.operator.util.linkitanalysis.Analysis;
import com.dordatia.operator.util.modbusanalysis.ModbusProtocol;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The rules the LinKIT link rests on: framing and lengths, reply markers and parsing, Modbus ASCII LRC and RTU CRC. */
public class LinKitProtocolTest {

    @Test
    public void agentCommandFrame() {
        byte[] frame = LinKitProtocol.getSetCommand("eth0.enabled Y");
        byte[] text = "set eth0.enabled Y\r\n".getBytes(StandardCharsets.US_ASCII);
        // 0x50, type, big-endian content length, content, two zero bytes
        assertEquals(0x50, frame[0]);
        assertEquals(LinKitProtocol.TYPE_SET, LinKitProtocol.getAgentCommandType(frame));
        // "set eth0.enabled Y\r\n" is 20 bytes, which fits in the low byte, so the high length
        // byte is 0.
        assertEquals(0, frame[2]);
        assertEquals(text.length, frame[3]);
        // Marker, type, two length bytes and two trailing zeros add six bytes, 20 + 6 = 26.
        assertEquals(text.length + 6, frame.length);
        assertArrayEquals(text, Arrays.copyOfRange(frame, 4, 4 + text.length));
        assertEquals(0, frame[frame.length - 2]);
        assertEquals(0, frame[frame.length - 1]);
        assertEquals(text.length, LinKitProtocol.getLength(frame));
        // The mget-all command carries type 0.
        assertEquals(0, LinKitProtocol.getAgentCommandType(LinKitProtocol.getMgetAllCommand()));
        // the MQTT reconnect test has its own number
        assertEquals(16, LinKitProtocol.getAgentCommandType(LinKitProtocol.getSetCommand("mqtt0.reconnect h 1883")));
    }

    @Test
    public void okAndErrorReplies() {
        byte[] ok = LinKitProtocol.frame(LinKitProtocol.TYPE_SET, "OK\r\n".getBytes(StandardCharsets.US_ASCII));
        byte[] error = LinKitProtocol.frame(LinKitProtocol.TYPE_SET, "ERROR unknown key\r\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(LinKitProtocol.isOkResponse(ok));
        assertFalse(LinKitProtocol.isErrorResponse(ok));
        assertTrue(LinKitProtocol.isErrorResponse(error));
        assertFalse(LinKitProtocol.isOkResponse(error));
        // The content is returned whole, CRLF included.
        assertEquals("ERROR unknown key\r\n", LinKitProtocol.getDataContentString(error));
    }

    @Test
    public void modbusAsciiLrc() {
        byte[] frame = ModbusProtocol.asciiFrame("0103290B0001");
        assertEquals(LinKitProtocol.TYPE_MODBUS, LinKitProtocol.getAgentCommandType(frame));
        // 01+03+29+0B+00+01 = 0x39, LRC = 0x100 - 0x39 = 0xC7
        assertEquals(":0103290B0001C7\r\n", LinKitProtocol.getDataContentString(frame));
        // 10507 is 0x290B, so the holding-register helper given that address and argument 1 must
        // build the same frame as the hand-written 0103290B0001.
        assertArrayEquals(frame, ModbusProtocol.getHoldingModbusCommand(InverterUpgrade.int2CharacterList(10507, 2), 1));
    }

    @Test
    public void clockWriteStopsBeforeTheRs485Address() {
        // 11010 (0x2B02), four registers, so 11014/11015 (RS485 address and rate) stay as they are.
        String text = LinKitProtocol.getDataContentString(ModbusProtocol.getSetSyncTime("20261215101112"));
        // The time string becomes year 2026 = 0x07EA, then 12, 15, 10, 11 and 12 as one byte each,
        // padded with 00 to fill the fourth register, and 08 is the data byte count.
        assertTrue(text, text.startsWith(":01102B02000408" + "07EA0C0F0A0B0C00"));
    }

    @Test
    public void modbusRtuCrcLowByteFirst() {
        byte[] content = LinKitProtocol.getDataContent(ModbusProtocol.rtuFrame("01030000000A"));
        // The content is raw bytes, not hex text, and the CRC 0xCDC5 goes out low byte C5 first.
        assertArrayEquals(new byte[]{0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD}, content);
    }

    @Test
    public void lengthOverOneByteIsBigEndian() {
        byte[] content = new byte[300];
        byte[] frame = LinKitProtocol.frame(LinKitProtocol.TYPE_MGET_ALL, content);
        // 300 = 1 × 256 + 44, so the high byte is 1 and the low byte is 44.
        assertEquals(1, frame[2]);
        assertEquals(44, frame[3]);
        assertEquals(300, LinKitProtocol.getLength(frame));
        // 300 content bytes plus the six framing bytes.
        assertEquals(306, frame.length);
    }

    @Test
    public void settingsStatusAndRegisterRepliesAreParsed() {
        Analysis analysis = Analysis.getInstance();
        analysis.analysisAll(LinKitProtocol.frame(LinKitProtocol.TYPE_MGET_ALL, ("SN: FG1\r\nFirmware Ver: V1.2\r\n"
                + "ser0.line 9600 8 N 1\r\neth0.enabled Y\r\nmqtt0.uinterval 5\r\n").getBytes(StandardCharsets.US_ASCII)), true);
        // The "SN:" and "Firmware Ver:" header lines fill the agent SN and version rather than the
        // key/value settings.
        assertEquals("FG1", analysis.getAgentSN());
        assertEquals("V1.2", analysis.getLinkitVersion());
        // A value of several words comes back as a list, Y becomes Boolean.TRUE, and a single
        // other word stays a String.
        assertEquals(List.of("9600", "8", "N", "1"), analysis.getKeyValues("ser0", "line"));
        assertEquals(Boolean.TRUE, analysis.getKeyValues("eth0", "enabled"));
        assertEquals("5", analysis.getKeyValues("mqtt0", "uinterval"));
        analysis.analysisServerInfo(LinKitProtocol.frame(LinKitProtocol.TYPE_SHOW, ("Status: LINK_ON\r\nIp Address: 10.0.0.2\r\n"
                + "[wifi]\r\nssid: 4F6666696365\r\n[mqtt0]\r\nStatus: CONNECT\r\n").getBytes(StandardCharsets.US_ASCII)));
        // Lines before any bracketed header go to the server-info map.
        assertEquals("10.0.0.2", analysis.getServerInfoList().get("Ip Address"));
        // The ssid is kept as the raw text given, not converted.
        assertEquals("4F6666696365", analysis.getWifiList().get("ssid"));
        assertEquals("CONNECT", analysis.getMqtt0List().get("Status"));
        // After [wifi], lines go to that section's map, so ssid never reaches server info.
        assertFalse(analysis.getServerInfoList().containsKey("ssid"));
        // a read reply: function at characters 3-4, the n-th register from character 7
        String reply = ":01030400011234B1\r\n";
        assertEquals(3, ModbusProtocol.getType(reply.toCharArray()));
        // Register n starts at character 7 + 4 × (n − 1), so register 2 is characters 11 to 14,
        // "1234".
        assertEquals("1234", ModbusProtocol.getValue(reply, 2));
        // Register 4 would start past the two registers the byte count 04 announces, and asking
        // for it gives an empty string rather than an exception.
        assertEquals("", ModbusProtocol.getValue(reply, 4));
    }
}
