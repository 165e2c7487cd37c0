package com.dordatia.operator.bean;

import java.util.List;

/** Ethernet config sent to the gateway: ip = [address, mask, gateway], dns = [dns1, dns2]. */
public class NewConfigFlexGatewayBean {
    private List<String> ip;
    private List<String> dns;

    public List<String> getIp() {
        return ip;
    }

    public void setIp(List<String> ip) {
        this.ip = ip;
    }

    public List<String> getDns() {
        return dns;
    }

    public void setDns(List<String> dns) {
        this.dns = dns;
    }
}
