/*
 * Holds the model, site id and id sent with the getAllNewSiteInfo request, set one by one or all
 * at once through the three-argument constructor.
 */
package com.dordatia.g3.bean;

/** Request of getAllNewSiteInfo. */
public class AllChartBean {

    private String model;
    private String siteId;
    private String id;

    /**
     * Leaves all three fields null until the setters run.
     */
    public AllChartBean() {
    }

    public AllChartBean(String model, String siteId, String id) {
        this.model = model;
        this.siteId = siteId;
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
