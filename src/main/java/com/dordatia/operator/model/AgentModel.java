/*
 * Plain Serializable holder whose fields are set through its constructors or setters and read
 * through getters; it does no checks or conversion.
 */
package com.dordatia.operator.model;

import java.io.Serializable;

/**
 * An agent (gateway) of a site known to the installer: ids, names, site, time zone and firmware version.
 */
public class AgentModel implements Serializable {
    /**
     * 0 until setId is called; no constructor assigns it.
     */
    private long id;
    private String agentId;
    private String agentName;
    private String siteName;
    private String siteId;
    /**
     * Kept as text; nothing here parses or checks it.
     */
    private String timeZone;
    private String gatewayId;
    /**
     * Stored as a plain int, and 0 unless setVersion is called, since no constructor takes it.
     */
    private int version;
    /**
     * 0 by default, like version.
     */
    private int installType;

    public AgentModel() {
    }

    /**
     * Leaves siteId and gatewayId null and id, version and installType at 0; use the five-argument
     * form when the site id is known.
     */
    public AgentModel(String agentId, String agentName, String siteName, String timeZone) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.siteName = siteName;
        this.timeZone = timeZone;
    }

    /**
     * Same as the four-argument form plus siteId; gatewayId, version and installType still need
     * their setters.
     */
    public AgentModel(String agentId, String agentName, String siteName, String siteId, String timeZone) {
        this.agentId = agentId;
        this.agentName = agentName;
        this.siteName = siteName;
        this.siteId = siteId;
        this.timeZone = timeZone;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getInstallType() {
        return installType;
    }

    public void setInstallType(int installType) {
        this.installType = installType;
    }
}
