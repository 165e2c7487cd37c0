/*
 * Names one gateway of a site and lists the inverters that can be picked on it.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** A gateway of the site with its inverters. */
public class MySiteInfoAllDataGatewaysBean implements Serializable {

    private String gatewayName;
    /**
     * Starts empty. ArrayList is Serializable, so the list and its inverter beans are serialized
     * together with the gateway.
     */
    private ArrayList<MySiteInfoAllDataGatewaysInvertersBean> inverters = new ArrayList<>();

    public String getGatewayName() {
        return gatewayName;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public ArrayList<MySiteInfoAllDataGatewaysInvertersBean> getInverters() {
        return inverters;
    }

    public void setInverters(ArrayList<MySiteInfoAllDataGatewaysInvertersBean> inverters) {
        this.inverters = inverters;
    }
}
