package com.dordatia.operator.bean;

/**
 * Index of an inverter's fault recording (wave record): its length in bytes, the position of the
 * newest record and the number of records in the ring.
 */
public class FaultRecordingIndexBean {
    private int byteLength;
    private int newPosition;
    private int sum;

    public FaultRecordingIndexBean(int byteLength, int newPosition, int sum) {
        this.byteLength = byteLength;
        this.newPosition = newPosition;
        this.sum = sum;
    }

    public int getByteLength() {
        return byteLength;
    }

    public int getNewPosition() {
        return newPosition;
    }

    public int getSum() {
        return sum;
    }
}
