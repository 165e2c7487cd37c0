/*
 * Holds one gateway id with the inverters behind it; each inverter is a model name and a modbus
 * id.
 */
package com.dordatia.g3.bean.site;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A gateway of a site with its inverters. */
public class SiteGatewayBean {

    private String gatewayId;
    /**
     * Starts empty, and setInverters replaces it without copying.
     */
    private List<InverterDevice> inverters = new ArrayList<>();

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public List<InverterDevice> getInverters() {
        return inverters;
    }

    public void setInverters(List<InverterDevice> inverters) {
        this.inverters = inverters;
    }

    /**
     * Only InverterDevice is Serializable, so a single inverter can be passed on alone, while the
     * gateway bean as a whole cannot be serialized.
     */
    public static class InverterDevice implements Serializable {

        private String model;
        private String modbusId;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getModbusId() {
            return modbusId;
        }

        public void setModbusId(String modbusId) {
            this.modbusId = modbusId;
        }
    }
}
