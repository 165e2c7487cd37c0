/*
 * Holds the baud rate, parity and stop-bit strings of an RS485 change. Its fields match
 * MySiteSettingDetailBaudRateBean one for one, so values read from a gateway can be copied across
 * field by field.
 */
package com.dordatia.g3.bean;

/** The RS485 values of an EditBaudRateBean. */
public class EditBaudRateInfoBean {

    private String baudRate;
    /**
     * Uses the same parity codes as MySiteSettingDetailBaudRateBean; nothing here checks them.
     */
    private String checkType;
    private String endLocation;

    public EditBaudRateInfoBean() {
    }

    public EditBaudRateInfoBean(String baudRate, String checkType, String endLocation) {
        this.baudRate = baudRate;
        this.checkType = checkType;
        this.endLocation = endLocation;
    }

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
