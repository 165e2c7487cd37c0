/*
 * Holds the editable Ethernet form: one DHCP flag and five address strings. The strings start null
 * and no setter checks their format. The flag starts false, which means DHCP is off until
 * setNO(true) is called.
 */
package com.dordatia.operator.bean;

/** The gateway's Ethernet settings as edited: DHCP on/off, address, mask, gateway and two DNS. */
public class EditDHCPBean {
    /**
     * Read and written only through isNO and setNO; the primitive boolean cannot be null.
     */
    private boolean NO;
    private String address;
    private String mask;
    private String gateway;
    /**
     * The two DNS fields are independent, so either one can be set or left null on its own.
     */
    private String dns1;
    private String dns2;

    /** True when DHCP is on. */
    public boolean isNO() {
        return NO;
    }

    public void setNO(boolean NO) {
        this.NO = NO;
    }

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

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }
}
