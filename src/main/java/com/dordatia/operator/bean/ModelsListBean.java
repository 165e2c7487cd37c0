package com.dordatia.operator.bean;

/** Body of the request for the device models installed on a site. */
public class ModelsListBean {
    private String siteId;

    public ModelsListBean(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }
}
