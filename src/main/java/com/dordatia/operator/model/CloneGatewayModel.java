/*
 * Plain Serializable holder for a cloned gateway's ids, serial number, configuration text and
 * install type, filled only through setters.
 */
package com.dordatia.operator.model;

import java.io.Serializable;

/**
 * A gateway whose configuration was cloned to another one.
 */
public class CloneGatewayModel implements Serializable {
    /**
     * 0 until set. The class has only the implicit no-argument constructor, so every field starts
     * at its default.
     */
    private long id;
    private String gatewayId;
    private String agentId;
    private String agentSn;
    /**
     * The configuration is kept as one string; nothing here parses or validates it.
     */
    private String configString;
    private int installType;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getAgentSn() {
        return agentSn;
    }

    public void setAgentSn(String agentSn) {
        this.agentSn = agentSn;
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
}
