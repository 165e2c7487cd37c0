package com.dordatia.operator.mvp.data;

import com.dordatia.operator.bean.ble.BleCommand;
import com.dordatia.operator.util.bleutils.BleReceiveInterface;

/**
 * The BLE host activity as its fragments see it: a queue of commands sent to the connected dongle
 * gateway one at a time (each waits for its reply, its time-out and retries), and the listeners
 * that get each reply or time-out.
 */
public interface BleConnecter {

    void addReceiveListener(BleReceiveInterface listener);

    void removeReceiveListener(BleReceiveInterface listener);

    /** Queues a command; it is sent when the ones before it are done. */
    void sendCommand(BleCommand command);

    /** Drops the commands not yet sent. */
    void clearCommndQueue();
}
