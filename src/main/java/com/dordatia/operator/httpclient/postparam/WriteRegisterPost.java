package com.dordatia.operator.httpclient.postparam;

import java.util.List;

/**
 * Writes one register through the cloud: keyId is the register's id in the protocol, devices the
 * targets as "gatewayLocationId-modbusId", value the new value.
 */
public class WriteRegisterPost {
    private String keyId;
    private List<String> devices;
    private String value;

    public String getKeyId() { return keyId; }
    public void setKeyId(String keyId) { this.keyId = keyId; }

    public List<String> getDevices() { return devices; }
    public void setDevices(List<String> devices) { this.devices = devices; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
