/*
 * Describes an expert register write: the function code, register count, start address and value
 * to write as strings, plus the target device names. The single-device constructor puts its one
 * name into a new list and passes it to the list constructor, so both constructors set the same
 * five fields.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;

/** Request of onExpertWrite. */
public class NewMySiteInfoExpertWriteRagisterReadBean {

    private String writeCode;
    private String count;
    private String startAddress;
    /**
     * One string holds the data to write, even when count is above one; nothing here says how it
     * is split across several registers.
     */
    private String value;
    /**
     * Null after the no-argument constructor. The list constructor stores the caller's list itself
     * without copying it.
     */
    private ArrayList<String> devices;

    public NewMySiteInfoExpertWriteRagisterReadBean() {
    }

    /** One device, named "gatewayLocationId-modbusId". */
    public NewMySiteInfoExpertWriteRagisterReadBean(String writeCode, String count, String startAddress, String value, String device) {
        // singletonList is fixed-size, so it is copied into an ArrayList that can still grow; a
        // null device gives a list holding one null.
        this(writeCode, count, startAddress, value, new ArrayList<>(java.util.Collections.singletonList(device)));
    }

    public NewMySiteInfoExpertWriteRagisterReadBean(String writeCode, String count, String startAddress, String value, ArrayList<String> devices) {
        this.writeCode = writeCode;
        this.count = count;
        this.startAddress = startAddress;
        this.value = value;
        this.devices = devices;
    }

    public String getWriteCode() {
        return writeCode;
    }

    public void setWriteCode(String writeCode) {
        this.writeCode = writeCode;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getStartAddress() {
        return startAddress;
    }

    public void setStartAddress(String startAddress) {
        this.startAddress = startAddress;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ArrayList<String> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<String> devices) {
        this.devices = devices;
    }
}
