/*
 * Groups a gateway's RS485 setting, HTTPS push setting and Modbus id ranges as read from the
 * gateway.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;

/**
 * Remote settings of a gateway (onSiteSettingDetailInfo / gatewayGet).
 */
public class MySiteSettingDetailBean {

    /**
     * All three start as empty objects, so nested reads such as getBaudRate().getBaudRate() return
     * null instead of throwing before data arrives; the setters can still store null.
     */
    private MySiteSettingDetailBaudRateBean baudRate = new MySiteSettingDetailBaudRateBean();
    private MySiteSettingDetailHttpsBean httpsConfig = new MySiteSettingDetailHttpsBean();
    /**
     * Same element type as the list in EditModbusBean, so a list read here can be passed straight
     * into a save request.
     */
    private ArrayList<MySiteSettingDetailModbusBean> modbusConfigList = new ArrayList<>();

    public MySiteSettingDetailBaudRateBean getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(MySiteSettingDetailBaudRateBean baudRate) {
        this.baudRate = baudRate;
    }

    public MySiteSettingDetailHttpsBean getHttpsConfig() {
        return httpsConfig;
    }

    public void setHttpsConfig(MySiteSettingDetailHttpsBean httpsConfig) {
        this.httpsConfig = httpsConfig;
    }

    public ArrayList<MySiteSettingDetailModbusBean> getModbusConfigList() {
        return modbusConfigList;
    }

    public void setModbusConfigList(ArrayList<MySiteSettingDetailModbusBean> modbusConfigList) {
        this.modbusConfigList = modbusConfigList;
    }
}
