package com.dordatia.operator.bean.site;

/** A gateway or inverter of a site, as listed for the charts. */
public class SiteDeviceBean {
    private String id;
    private String sn;
    private String model;
    private String assetAlias;
    private Integer status;

    public String getId() {
        return id;
    }

    public String getSn() {
        return sn;
    }

    public String getModel() {
        return model;
    }

    public String getAssetAlias() {
        return assetAlias;
    }

    public Integer getStatus() {
        return status;
    }
}
