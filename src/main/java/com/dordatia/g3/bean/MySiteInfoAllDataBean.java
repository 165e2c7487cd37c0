/*
 * Holds a site's gateways, each with its inverters, and its groups of chart parameters. Being
 * Serializable, the whole tree can be handed to the select dialog, which works because every
 * nested bean and ArrayList here is Serializable as well.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** Devices and chart parameters of a site (getAllNewSiteInfo), handed to the select dialog. */
public class MySiteInfoAllDataBean implements Serializable {

    /**
     * Both lists start empty, so a site with no devices or parameters gives empty lists rather
     * than null.
     */
    private ArrayList<MySiteInfoAllDataGatewaysBean> gateways = new ArrayList<>();
    private ArrayList<MySiteInfoAllDataParamsBean> params = new ArrayList<>();

    public ArrayList<MySiteInfoAllDataGatewaysBean> getGateways() {
        return gateways;
    }

    public void setGateways(ArrayList<MySiteInfoAllDataGatewaysBean> gateways) {
        this.gateways = gateways;
    }

    public ArrayList<MySiteInfoAllDataParamsBean> getParams() {
        return params;
    }

    public void setParams(ArrayList<MySiteInfoAllDataParamsBean> params) {
        this.params = params;
    }
}
