package com.dordatia.operator.bean.ble;

/**
 * One command in the BLE send queue: bytes, source characteristic, timeout (ms), retries and the
 * pause before sending (ms); g3's BleCommand holds them.
 */
public class BleCommand extends com.dordatia.g3.bean.blemessage.BleCommand {
    public BleCommand(){}
    public BleCommand(String sourceUUID){
        super(sourceUUID);
    }

    public BleCommand(byte[] body){
        super(body);
    }
    public BleCommand(byte[] body,String sourceUUID){
        super(body,sourceUUID);
    }
}
