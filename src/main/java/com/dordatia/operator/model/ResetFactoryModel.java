/*
 * Plain Serializable holder for one factory reset: gateway serial number and id, agent id and
 * install type, with getters and setters.
 */
package com.dordatia.operator.model;

import java.io.Serializable;

/**
 * A gateway factory reset still to be reported to the cloud.
 */
public class ResetFactoryModel implements Serializable {
    /**
     * 0 unless setId is called.
     */
    private long id;
    private String gatewaySn;
    private String gatewayId;
    private String agentId;
    private int installType;

    public ResetFactoryModel() {
    }

    /**
     * Sets only the gateway serial number and id; agentId stays null, and id and installType stay
     * 0, until their setters run.
     */
    public ResetFactoryModel(String gatewaySn, String gatewayId) {
        this.gatewaySn = gatewaySn;
        this.gatewayId = gatewayId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGatewaySn() {
        return gatewaySn;
    }

    public void setGatewaySn(String gatewaySn) {
        this.gatewaySn = gatewaySn;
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

    public int getInstallType() {
        return installType;
    }

    public void setInstallType(int installType) {
        this.installType = installType;
    }
}
