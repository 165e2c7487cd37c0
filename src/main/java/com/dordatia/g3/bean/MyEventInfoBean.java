/*
 * Holds one event from getEventList as plain strings: the formatted time, the site, the action
 * type, the gateway id and model, content and description values, and an inverter's model, asset
 * alias and Modbus id. Each field has only a getter and a setter with no checks, so any of them
 * may be null. Because actionType is a string, telling a gateway event apart means comparing it
 * with the text "4" using equals, since comparing strings with == can fail for equal text.
 */
package com.dordatia.g3.bean;

/** One event of getEventList; actionType "4" is a gateway event. */
public class MyEventInfoBean {

    /**
     * Kept as the display text received; it is not parsed into a date.
     */
    private String actionDateFormat;
    private String siteName;
    /**
     * Any string is accepted. Only "4" has a stated meaning.
     */
    private String actionType;
    private String gatewayId;
    private String gatewayModel;
    /**
     * Stored apart from contentValue; nothing here links the two.
     */
    private String content;
    private String contentValue;
    private String descriptionValue;
    private String model;
    private String invAssetAlins;
    /**
     * Kept as a string, while the Modbus ids in MySiteSettingDetailModbusBean.IdL are ints, so
     * comparing the two needs a conversion.
     */
    private String modbusId;

    public String getActionDateFormat() {
        return actionDateFormat;
    }

    public void setActionDateFormat(String actionDateFormat) {
        this.actionDateFormat = actionDateFormat;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getGatewayModel() {
        return gatewayModel;
    }

    public void setGatewayModel(String gatewayModel) {
        this.gatewayModel = gatewayModel;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentValue() {
        return contentValue;
    }

    public void setContentValue(String contentValue) {
        this.contentValue = contentValue;
    }

    public String getDescriptionValue() {
        return descriptionValue;
    }

    public void setDescriptionValue(String descriptionValue) {
        this.descriptionValue = descriptionValue;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getInvAssetAlins() {
        return invAssetAlins;
    }

    public void setInvAssetAlins(String invAssetAlins) {
        this.invAssetAlins = invAssetAlins;
    }

    public String getModbusId() {
        return modbusId;
    }

    public void setModbusId(String modbusId) {
        this.modbusId = modbusId;
    }
}
