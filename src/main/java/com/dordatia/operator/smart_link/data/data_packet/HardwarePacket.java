package com.dordatia.operator.smart_link.data.data_packet;

/**
 * A frame exchanged with a device. It is filled from the received byte stream chunk by chunk
 * through appendValidData, and framed for sending by packet().
 */
public interface HardwarePacket {

    /** The payload. */
    byte[] getData();

    HardwarePacket copy();

    /** The whole frame to send, or null while a header field is unset. */
    byte[] packet();

    boolean isCorrect();

    boolean isComplete();

    /** Takes the bytes this frame still lacks; returns null when all were taken, else the rest. */
    byte[] appendValidData(byte[] bytes);

    default byte[] toByteArray() {
        return packet();
    }
}
