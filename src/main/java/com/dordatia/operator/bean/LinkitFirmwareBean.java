/*
 * Three strings, null until set or given to the three-arg constructor; Serializable, so a chosen
 * file can be passed as a Bundle extra.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;

/** A LinKIT firmware file offered for upgrade. */
public class LinkitFirmwareBean implements Serializable {
    private String id;
    private String fileName;
    private String firmwareVersion;

    public LinkitFirmwareBean() {
    }

    /**
     * All three parameters are Strings, so swapping fileName and firmwareVersion still compiles;
     * keep the order id, fileName, firmwareVersion.
     */
    public LinkitFirmwareBean(String id, String fileName, String firmwareVersion) {
        this.id = id;
        this.fileName = fileName;
        this.firmwareVersion = firmwareVersion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }
}
