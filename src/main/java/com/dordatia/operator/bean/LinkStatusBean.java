package com.dordatia.operator.bean;

import java.io.Serializable;

/**
 * Link status of a gateway's network port, parsed from its status reply (Sta:... Type:... IP4:...).
 */
public class LinkStatusBean implements Serializable {
    private String sta;
    private String type;
    // Public: Kotlin reads these upper-case names as fields (its property from getIP4 is ip4).
    public String IP4;
    private String mask;
    private String gateway;
    public String DNS1;
    public String DNS2;
    private String mac;

    public String getSta() {
        return sta;
    }

    public void setSta(String sta) {
        this.sta = sta;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIP4() {
        return IP4;
    }

    public void setIP4(String IP4) {
        this.IP4 = IP4;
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

    public String getDNS1() {
        return DNS1;
    }

    public void setDNS1(String DNS1) {
        this.DNS1 = DNS1;
    }

    public String getDNS2() {
        return DNS2;
    }

    public void setDNS2(String DNS2) {
        this.DNS2 = DNS2;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
