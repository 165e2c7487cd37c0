/*
 * Groups a gateway id with the model and integer status of each inverter on that gateway.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;
import java.util.List;

/** A gateway and its inverters. */
public class GatewayAndInverterBean {

    private String gatewayId;
    /**
     * Starts as an empty list, so reading it before setInverters gives no inverters rather than
     * null; setInverters can still store null.
     */
    private List<InverterInfo> inverters = new ArrayList<>();

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public List<InverterInfo> getInverters() {
        return inverters;
    }

    public void setInverters(List<InverterInfo> inverters) {
        this.inverters = inverters;
    }

    public static class InverterInfo {

        private String model;
        /**
         * A plain int, so an unset status reads 0; no status codes are defined here.
         */
        private int status;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
