/*
 * Builds frames with each packet class and parses them back, checking header bytes, length fields
 * and checksums against fixed expected values. The DG and LinKIT tests feed bytes through
 * appendValidData. It returns null while the frame is still incomplete, and once the frame is
 * complete it returns any bytes beyond it. The Modbus tests compare whole encoded requests. They
 * then check that Create parses a reply, returns null for an unframed string and throws on an
 * exception reply.
 */
package com.dordatia.operator.smart_link.data.data_packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dordatia.operator.smart_link.data.data_packet.modbus.ModbusAsciiPacket;
import com.dordatia.operator.smart_link.data.data_packet.modbus.ModbusRTUPacket;
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.request.ReadRegisterRequest;
import com.dordatia.operator.smart_link.data.data_packet.modbus.modbus_pdu.response.ModbusResponse;
import com.dordatia.operator.smart_link.data.error.CommandFailedThrowable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/** Framing of the device packets: DG frames with CRC, LinKIT frames, Modbus RTU and ASCII. */
public class PacketFramingTest {

    @Test
    public void dgFrameRoundTripsInChunksAndChecksItsCrc() {
        byte[] frame = DgPacket.Create((byte) 0x02, "{\"r\":0}".getBytes(StandardCharsets.US_ASCII)).packet();
        assertEquals(0x50, frame[0]);
        // Bytes 2 and 3 hold a big-endian length: the 7 payload bytes plus 2, which gives 0x00
        // 0x09.
        assertEquals(7 + 2, ((frame[2] & 0xff) << 8) | (frame[3] & 0xff));

        byte[] stream = Arrays.copyOf(frame, frame.length + 3);   // three bytes of the next frame follow
        DgPacket received = new DgPacket();
        // Five bytes are not a whole frame, so null comes back and the packet keeps what it has.
        assertNull(received.appendValidData(Arrays.copyOfRange(stream, 0, 5)));
        // This chunk completes the frame, and the three bytes past its end come back for the next
        // packet.
        byte[] rest = received.appendValidData(Arrays.copyOfRange(stream, 5, stream.length));
        assertEquals(3, rest.length);
        assertTrue(received.isComplete() && received.isCorrect());
        assertArrayEquals("{\"r\":0}".getBytes(StandardCharsets.US_ASCII), received.getData());

        // Flipping the lowest bit of the last byte leaves the length field intact, so the frame
        // still completes but fails its check.
        frame[frame.length - 1] ^= 1;
        DgPacket corrupted = new DgPacket();
        corrupted.appendValidData(frame);
        assertTrue(corrupted.isComplete());
        assertFalse(corrupted.isCorrect());
    }

    @Test
    public void linkitFrameNeedsZeroTrailer() {
        byte[] frame = LinKITPacket.Create((byte) 0x00, "mget all".getBytes(StandardCharsets.US_ASCII)).packet();
        // Byte 3 holds the payload length: "mget all" is 8 ASCII bytes.
        assertEquals(8, frame[3]);
        LinKITPacket received = new LinKITPacket();
        assertNull(received.appendValidData(frame));
        assertTrue(received.isCorrect());

        // Setting the second-to-last byte to anything but zero must make the frame incorrect.
        frame[frame.length - 2] = 1;
        LinKITPacket bad = new LinKITPacket();
        bad.appendValidData(frame);
        assertFalse(bad.isCorrect());
    }

    @Test
    public void modbusRequestsCarryCrcAndLrc() {
        ReadRegisterRequest read = new ReadRegisterRequest(3, 0, 10);
        // The expected bytes are address 1, function 3, start 0x0000 and count 0x000A, followed by
        // the CRC with its low byte first, as Modbus RTU sends it.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 10, (byte) 0xC5, (byte) 0xCD},
                new ModbusRTUPacket(1, read).toByteArray());
        // The ASCII frame is ':' followed by hex for address 01, function 03, start 000A and count
        // 0001, then the LRC and CR LF. The LRC is the two's complement of 01 + 03 + 0A + 01 =
        // 0x0F, which is F1.
        assertEquals(":0103000A0001F1\r\n",
                new String(new ModbusAsciiPacket(1, new ReadRegisterRequest(3, 10, 1)).toByteArray(), StandardCharsets.US_ASCII));
    }

    @Test
    public void modbusRepliesAreParsedOrRefused() throws Throwable {
        // The reply reads as address 01, function 03, byte count 04 and the four data bytes
        // ABCD1234.
        ModbusAsciiPacket reply = ModbusAsciiPacket.Create(":010304ABCD1234C9\r\n");
        assertEquals(1, reply.getModbusAddress());
        assertEquals("ABCD1234", ((ModbusResponse) reply.getPdu()).getAsciiData());
        assertNull(ModbusAsciiPacket.Create("010304"));
        try {
            // Create throws here instead of returning a packet, so reaching the catch is how the
            // test passes.
            ModbusRTUPacket.Create(new byte[]{1, (byte) 0x83, 2, (byte) 0xC0, (byte) 0xF1});
            throw new AssertionError("an exception reply must be refused");
        } catch (CommandFailedThrowable expected) {
            // function code 0x83: the device refused the read
        }
    }
}
