package com.dordatia.operator.bean.ble;

/**
 * One command in the BLE send queue: bytes, source characteristic, timeout (ms), retries and the
 * pause before sending (ms).
 */
public class BleCommand {
    /**
     * Null when built through the no-argument or UUID-only constructor. getBody returns this same
     * array, not a copy.
     */
    byte[] body;
    long delayMillSeconds=50;
    /**
     * 20 * 1000 = 20000, which is 20 seconds if read as milliseconds, like the 50 in
     * delayMillSeconds.
     */
    long timeOut=20*1000;
    int retryTimes=0;
    String sourceUUID="";
    /**
     * This text stays unless setErrStr replaces it.
     */
    String errStr="Time Out";

    public BleCommand(){}
    public BleCommand(String sourceUUID){
        this.sourceUUID=sourceUUID;
    }

    public BleCommand(byte[] body){
        this.body=body;
    }
    public BleCommand(byte[] body,String sourceUUID){
        this.body=body;
        this.sourceUUID=sourceUUID;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public long getDelayMillSeconds() {
        return delayMillSeconds;
    }

    public void setDelayMillSeconds(long delayMillSeconds) {
        this.delayMillSeconds = delayMillSeconds;
    }

    public long getTimeOut() {
        return timeOut;
    }

    public String getSourceUUID() {
        return sourceUUID;
    }

    public void setSourceUUID(String sourceUUID) {
        this.sourceUUID = sourceUUID;
    }

    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getErrStr() {
        return errStr;
    }

    public void setErrStr(String errStr) {
        this.errStr = errStr;
    }
}
