/*
 * Holds one inverter of a site's gateway as the cloud lists it: its identity, its place in the
 * Modbus chain, its status, its live and daily energy figures, the site it belongs to and its
 * firmware module versions. Apart from status, every scalar is kept as a String, so numbers such
 * as the Modbus id or the power must be parsed before use. It implements Serializable and holds a
 * list of ModuleVersionBean, which is Serializable too.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An inverter under a site's gateway: ids, Modbus id, model, SN, status (5 offline), power now and today (kW, kWh), firmware module versions.
 */
public class MySiteInfoGatewayInvertersBean implements Serializable {
    private String id;
    private String gatewayLocationId;
    private String modbusId;
    private String assetAlias;
    private String model;
    private String sn;
    /**
     * A primitive int, so an inverter whose status was never set reads 0, not the offline code 5.
     */
    private int status;
    private String statusEn;
    private String statusColor;
    /**
     * Text in kW; an empty or non-numeric value makes a plain Float.parseFloat throw
     * NumberFormatException.
     */
    private String activePower;
    private String eToday;
    private String productBrandType;
    private String versionNumber;
    /**
     * The inverter carries its own site id and name, so its site is known from this bean alone.
     */
    private String siteId;
    private String siteName;
    private String createdAt;
    /**
     * Text rather than boolean, so three states are possible: "true", "false" and "null". Test
     * with equals, because Boolean.parseBoolean turns both "false" and "null" into false.
     */
    private String connected;
    /**
     * Starts empty, so getModuleVersion returns a list even if no versions were set;
     * setModuleVersion(null) undoes that.
     */
    private ArrayList<ModuleVersionBean> moduleVersion = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGatewayLocationId() {
        return gatewayLocationId;
    }

    public void setGatewayLocationId(String gatewayLocationId) {
        this.gatewayLocationId = gatewayLocationId;
    }

    public String getModbusId() {
        return modbusId;
    }

    public void setModbusId(String modbusId) {
        this.modbusId = modbusId;
    }

    public String getAssetAlias() {
        return assetAlias;
    }

    public void setAssetAlias(String assetAlias) {
        this.assetAlias = assetAlias;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusEn() {
        return statusEn;
    }

    public void setStatusEn(String statusEn) {
        this.statusEn = statusEn;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public String getActivePower() {
        return activePower;
    }

    public void setActivePower(String activePower) {
        this.activePower = activePower;
    }

    public String getEToday() {
        return eToday;
    }

    public void setEToday(String eToday) {
        this.eToday = eToday;
    }

    public String getProductBrandType() {
        return productBrandType;
    }

    public void setProductBrandType(String productBrandType) {
        this.productBrandType = productBrandType;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public ArrayList<ModuleVersionBean> getModuleVersion() {
        return moduleVersion;
    }

    public void setModuleVersion(ArrayList<ModuleVersionBean> moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /** "true" or "false" as the asset list gives it; "null" when it gave none. */
    public String getConnected() {
        return connected;
    }

    public void setConnected(String connected) {
        this.connected = connected;
    }
}
