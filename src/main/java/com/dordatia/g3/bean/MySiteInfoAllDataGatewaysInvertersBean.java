/*
 * Describes one inverter in the chart picker by gateway location id, Modbus id, serial number,
 * alias and model, plus a picked flag. Being Serializable, it travels inside
 * MySiteInfoAllDataBean.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;

/** An inverter that can be picked for the chart; click marks it picked. */
public class MySiteInfoAllDataGatewaysInvertersBean implements Serializable {

    /**
     * Together with modbusId, supplies the two parts of the "gatewayLocationId-modbusId" device
     * names used by the chart and expert requests, for example "12" and "3" giving "12-3".
     */
    private String gatewayLocationId;
    private String modbusId;
    private String sn;
    private String assetAlias;
    private String model;
    /**
     * A primitive boolean, so a new bean starts unpicked until setClick(true) is called.
     */
    private boolean click;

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

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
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

    public boolean getClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }
}
