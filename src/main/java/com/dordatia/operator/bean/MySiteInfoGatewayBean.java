/*
 * Carries one gateway from a site's listing, with its firmware module versions and the inverters
 * behind it as nested beans. The whole tree implements Serializable, so a gateway can be
 * serialized together with its inverters and module versions.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A gateway of a site as the cloud lists it: ids, model and alias, status colour, firmware module versions and its inverters. thirdParty "0" marks the app's own gateways.
 */
public class MySiteInfoGatewayBean implements Serializable {
    private String id;
    private String gatewayLocationId;
    private String model;
    private String assetAlias;
    private String statusColor;
    /**
     * Kept as a String, so the own-gateway test is a string comparison with "0", not a number
     * check.
     */
    private String thirdParty;
    /**
     * Both lists start empty, so a bean whose setters were never called returns an empty list, not
     * null; passing null to a setter removes that guarantee.
     */
    private ArrayList<ModuleVersionBean> moduleVersion = new ArrayList<>();
    private ArrayList<MySiteInfoGatewayInvertersBean> inverters = new ArrayList<>();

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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAssetAlias() {
        return assetAlias;
    }

    public void setAssetAlias(String assetAlias) {
        this.assetAlias = assetAlias;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }

    public String getThirdParty() {
        return thirdParty;
    }

    public void setThirdParty(String thirdParty) {
        this.thirdParty = thirdParty;
    }

    public ArrayList<ModuleVersionBean> getModuleVersion() {
        return moduleVersion;
    }

    /**
     * Stores the caller's list itself, so later edits by the caller change this gateway's list.
     */
    public void setModuleVersion(ArrayList<ModuleVersionBean> moduleVersion) {
        this.moduleVersion = moduleVersion;
    }

    public ArrayList<MySiteInfoGatewayInvertersBean> getInverters() {
        return inverters;
    }

    public void setInverters(ArrayList<MySiteInfoGatewayInvertersBean> inverters) {
        this.inverters = inverters;
    }
}
