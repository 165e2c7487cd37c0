package com.dordatia.g3.bean;

/** RS485 setting of a gateway: baud rate, parity ("0" none, "1" odd, "2" even) and stop bits. */
public class MySiteSettingDetailBaudRateBean {

    private String baudRate;
    private String checkType;
    private String endLocation;

    public String getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }
}
