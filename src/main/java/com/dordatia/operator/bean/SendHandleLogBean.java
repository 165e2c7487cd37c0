/*
 * Collects one gateway test log for upload. It holds facts about the device (hardware, MAC, model,
 * serial, status), the user and time zone, the app and OS versions, and the tested rows as
 * SendHandleLogValueBean entries. Every scalar is a String and every field starts null, so the
 * caller must fill whatever the upload needs before sending.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A gateway test log sent to the cloud: device, user and app facts and the tested rows.
 */
public class SendHandleLogBean implements Serializable {
    /**
     * No format is checked on any field here; for example, the MAC is stored exactly as given.
     */
    private String hardware;
    private String mac;
    private String userName;
    private String timezone;
    private String model;
    private String status;
    private String sn;
    private String appType;
    private String appVersion;
    private String osVersion;
    /**
     * Declared as List; for Java serialization of the log to succeed, the list set here must
     * itself be serializable, as ArrayList is.
     */
    private List<SendHandleLogValueBean> testInfoArray;

    public String getHardware() {
        return hardware;
    }

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public List<SendHandleLogValueBean> getTestInfoArray() {
        return testInfoArray;
    }

    public void setTestInfoArray(List<SendHandleLogValueBean> testInfoArray) {
        this.testInfoArray = testInfoArray;
    }
}
