/*
 * Bundles a gateway location id with its per-protocol Modbus id ranges for the saveModbusConfig
 * request; only the constructors set the fields.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;

/**
 * Request of saveModbusConfig: the Modbus id ranges of a gateway.
 */
public class EditModbusBean {

    private String gatewayLocationId;
    /**
     * Starts as an empty list, not null. The two-argument constructor stores the caller's list
     * itself without copying it, so later changes to that list show here.
     */
    private ArrayList<MySiteSettingDetailModbusBean> modbusConfigList = new ArrayList<>();

    public EditModbusBean() {
    }

    public EditModbusBean(String gatewayLocationId, ArrayList<MySiteSettingDetailModbusBean> modbusConfigList) {
        this.gatewayLocationId = gatewayLocationId;
        this.modbusConfigList = modbusConfigList;
    }

    public String getGatewayLocationId() {
        return gatewayLocationId;
    }

    public ArrayList<MySiteSettingDetailModbusBean> getModbusConfigList() {
        return modbusConfigList;
    }
}
