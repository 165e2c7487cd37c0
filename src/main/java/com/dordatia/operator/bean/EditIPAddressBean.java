/*
 * Three strings, all null until set, with no format checks; the address, mask and gateway are
 * stored exactly as given.
 */
package com.dordatia.operator.bean;

/** The gateway's static IP address being edited (address, mask, gateway). */
public class EditIPAddressBean {
    private String address;
    private String mask;
    private String gateway;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }
}
