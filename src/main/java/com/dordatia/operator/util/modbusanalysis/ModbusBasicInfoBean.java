package com.dordatia.operator.util.modbusanalysis;

/**
 * The screenless inverter's basic information block (ModbusProtocol.getBasicInfo): device type,
 * device number, model, SN and protocol number.
 */
public class ModbusBasicInfoBean {
    private int deviceType;
    private String deviceNumber = "";
    private String model = "";
    private String SN = "";
    private String protocolNumber = "";

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    /** The device type as a name, for the screens that show it. */
    public String getDevice() {
        return String.valueOf(deviceType);
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSN() {
        return SN;
    }

    public void setSN(String SN) {
        this.SN = SN;
    }

    public String getProtocolNumber() {
        return protocolNumber;
    }

    public void setProtocolNumber(String protocolNumber) {
        this.protocolNumber = protocolNumber;
    }
}
