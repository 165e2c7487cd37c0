package com.dordatia.operator.ui.fragment.linkit;

/**
 * Receives the replies of the LinKIT host. Every call passes the command that was sent (the head
 * of the host's queue, or null for a frame nobody asked for) with the frame that came back.
 */
public interface TcpReceiveInterface {

    /** Reply to a Modbus pass-through command. */
    void receiveModbus(byte[] sentBytes, byte[] receivedBytes);

    /** Reply to an agent (text) command. */
    void receiveAgent(byte[] sentBytes, byte[] receivedBytes);

    /** The command got no reply after all its retries; it is still at the head of the queue. */
    void commandTimeOut(byte[] sentBytes, String errorMessage);
}
