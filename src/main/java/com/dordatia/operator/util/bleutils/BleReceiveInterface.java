package com.dordatia.operator.util.bleutils;

/**
 * Listener of the BLE host's command queue.
 */
public interface BleReceiveInterface {

    /** A whole reply frame to the command sent. */
    void receiveFromBle(byte[] command, byte[] response);

    /** No reply came to the command in time (after its retries). */
    void commandTimeOut(byte[] command, String errStr);
}
