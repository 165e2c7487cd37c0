/*
 * Wraps an EditBaudRateInfoBean together with a type string and a gateway location id to form the
 * onEditBaudRate request.
 */
package com.dordatia.g3.bean;

/** Request of onEditBaudRate. */
public class EditBaudRateBean {

    /**
     * Passed on exactly as given; this class defines no allowed values for it.
     */
    private String type;
    private String gatewayLocationId;
    /**
     * Null after the no-argument constructor until setBaudRate runs. It has the same name as the
     * rate string inside the nested bean, so getBaudRate().getBaudRate() reaches the rate.
     */
    private EditBaudRateInfoBean baudRate;

    public EditBaudRateBean() {
    }

    public EditBaudRateBean(String type, String gatewayLocationId, EditBaudRateInfoBean baudRate) {
        this.type = type;
        this.gatewayLocationId = gatewayLocationId;
        this.baudRate = baudRate;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getGatewayLocationId() {
        return gatewayLocationId;
    }

    public void setGatewayLocationId(String gatewayLocationId) {
        this.gatewayLocationId = gatewayLocationId;
    }

    public EditBaudRateInfoBean getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(EditBaudRateInfoBean baudRate) {
        this.baudRate = baudRate;
    }
}
