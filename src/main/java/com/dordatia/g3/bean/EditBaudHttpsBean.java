/*
 * Pairs a gateway location id with an EditBaudHttpsInfoBean that holds the HTTPS push values,
 * forming the onEditHttps request.
 */
package com.dordatia.g3.bean;

/** Request of onEditHttps. */
public class EditBaudHttpsBean {

    private String gatewayLocationId;
    /**
     * Kept as a nested object, not merged into this bean; it is null after the no-argument
     * constructor until setHttpsConfig runs.
     */
    private EditBaudHttpsInfoBean httpsConfig;

    public EditBaudHttpsBean() {
    }

    public EditBaudHttpsBean(String gatewayLocationId, EditBaudHttpsInfoBean httpsConfig) {
        this.gatewayLocationId = gatewayLocationId;
        this.httpsConfig = httpsConfig;
    }

    public String getGatewayLocationId() {
        return gatewayLocationId;
    }

    public void setGatewayLocationId(String gatewayLocationId) {
        this.gatewayLocationId = gatewayLocationId;
    }

    public EditBaudHttpsInfoBean getHttpsConfig() {
        return httpsConfig;
    }

    public void setHttpsConfig(EditBaudHttpsInfoBean httpsConfig) {
        this.httpsConfig = httpsConfig;
    }
}
