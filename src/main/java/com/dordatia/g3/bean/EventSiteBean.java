/*
 * Pairs a site id with the name the event filter shows for it.
 */
package com.dordatia.g3.bean;

/** A site of the event filter (getEventSiteList). */
public class EventSiteBean {

    /**
     * Null until setSiteId runs, since no constructor takes values.
     */
    private String siteId;
    private String siteName;

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }
}
