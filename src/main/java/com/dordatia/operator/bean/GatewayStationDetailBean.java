/*
 * Five strings with only a default constructor, so each value arrives through its setter; none is
 * checked, and an unset field stays null.
 */
package com.dordatia.operator.bean;

/** Site details entered while activating a gateway: SN, alias, site name, country and time zone. */
public class GatewayStationDetailBean {
    private String sn;
    private String assetAlias;
    private String siteName;
    private String country;
    private String timeZone;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAssetAlias() {
        return assetAlias;
    }

    public void setAssetAlias(String assetAlias) {
        this.assetAlias = assetAlias;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
