/*
 * Names one device for a chart request by a combined location id and a display name. It is
 * Serializable so it can be put into a Bundle or Intent.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;

/** A device of a chart request: "gatewayLocationId-modbusId" and its label. */
public class MySiteInfoChartDeviceBean implements Serializable {

    /**
     * One string that joins both ids with a hyphen, e.g. "12-3" for gateway location 12 and Modbus
     * id 3.
     */
    private String locationId;
    private String name;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
