/*
 * Plain Serializable holder with a getter and setter for each of its twelve fields. It has only
 * the implicit no-argument constructor, so every record is filled through setters.
 */
package com.dordatia.operator.model;

import java.io.Serializable;

/**
 * An installation waiting to be uploaded to the cloud: site, time zone, agent (gateway) id, name and SN, its configuration string and modbus range. installType 1 marks a record that has a configuration to upload.
 */
public class ToInstallModel implements Serializable {
    /**
     * 0 until setId is called.
     */
    private long id;
    private String siteName;
    private String timeZone;
    private String agentId;
    private String agentName;
    private String agentSn;
    private String gatewayId;
    /**
     * Held as one string; nothing here parses it, so its format is up to the code that writes and
     * reads it.
     */
    private String configString;
    /**
     * 0 unless set, so a fresh record does not count as one with a configuration to upload.
     */
    private int installType;
    /**
     * Kept as text rather than as a date or epoch value; no parsing happens here.
     */
    private String createdAt;
    /**
     * A second serial number, separate from agentSn; both are plain strings.
     */
    private String linkitSN;
    /**
     * A range stored as a single string; its users must read any bounds out of it.
     */
    private String modbusRange;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public String getAgentSn() {
        return agentSn;
    }

    public void setAgentSn(String agentSn) {
        this.agentSn = agentSn;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getConfigString() {
        return configString;
    }

    public void setConfigString(String configString) {
        this.configString = configString;
    }

    public int getInstallType() {
        return installType;
    }

    public void setInstallType(int installType) {
        this.installType = installType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLinkitSN() {
        return linkitSN;
    }

    public void setLinkitSN(String linkitSN) {
        this.linkitSN = linkitSN;
    }

    public String getModbusRange() {
        return modbusRange;
    }

    public void setModbusRange(String modbusRange) {
        this.modbusRange = modbusRange;
    }
}
