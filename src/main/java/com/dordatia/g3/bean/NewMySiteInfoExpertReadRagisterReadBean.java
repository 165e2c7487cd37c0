/*
 * Describes an expert register read: the function code, register count and start address as
 * strings, plus the devices to read from. The single-device constructor wraps its one name in a
 * new list and passes it to the list constructor, so both constructors fill the same four fields.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;

/** Request of onExpertRead. */
public class NewMySiteInfoExpertReadRagisterReadBean {

    private String readCode;
    private String count;
    private String startAddress;
    /**
     * Null after the no-argument constructor. The list constructor stores the caller's list itself
     * without copying it.
     */
    private ArrayList<String> devices;

    public NewMySiteInfoExpertReadRagisterReadBean() {
    }

    /** One device, named "gatewayLocationId-modbusId". */
    public NewMySiteInfoExpertReadRagisterReadBean(String readCode, String count, String startAddress, String device) {
        // singletonList is fixed-size, so it is copied into an ArrayList that can still grow; a
        // null device gives a list holding one null.
        this(readCode, count, startAddress, new ArrayList<>(java.util.Collections.singletonList(device)));
    }

    public NewMySiteInfoExpertReadRagisterReadBean(String readCode, String count, String startAddress, ArrayList<String> devices) {
        this.readCode = readCode;
        this.count = count;
        this.startAddress = startAddress;
        this.devices = devices;
    }

    public String getReadCode() {
        return readCode;
    }

    public void setReadCode(String readCode) {
        this.readCode = readCode;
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

    public ArrayList<String> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<String> devices) {
        this.devices = devices;
    }
}
