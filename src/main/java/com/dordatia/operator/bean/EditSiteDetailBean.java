/*
 * Only the constructor sets the fields, and there are no setters, so a changed site profile needs
 * a new object. No field is parsed or checked here, so text such as a capacity or price is kept
 * exactly as it was given.
 */
package com.dordatia.operator.bean;

/** Body of the site profile edit; every field is sent as a string. */
public class EditSiteDetailBean {
    private String id;
    private String siteName;
    private String country;
    private String timeZone;
    private String address;
    private String siteType;
    private String gridType;
    private String installedCapacity;
    private String electricityPrice;
    private String contactMobile;
    private String gatewayInterval;
    private String temperatureUnit;
    private String remarks;

    /**
     * All thirteen parameters are Strings, so two swapped arguments, such as installedCapacity and
     * electricityPrice, still compile and are stored in the wrong fields; keep the order id,
     * siteName, country, timeZone, address, siteType, gridType, installedCapacity,
     * electricityPrice, contactMobile, gatewayInterval, temperatureUnit, remarks. A null argument
     * leaves that field null.
     */
    public EditSiteDetailBean(String id, String siteName, String country, String timeZone, String address,
                              String siteType, String gridType, String installedCapacity, String electricityPrice,
                              String contactMobile, String gatewayInterval, String temperatureUnit, String remarks) {
        this.id = id;
        this.siteName = siteName;
        this.country = country;
        this.timeZone = timeZone;
        this.address = address;
        this.siteType = siteType;
        this.gridType = gridType;
        this.installedCapacity = installedCapacity;
        this.electricityPrice = electricityPrice;
        this.contactMobile = contactMobile;
        this.gatewayInterval = gatewayInterval;
        this.temperatureUnit = temperatureUnit;
        this.remarks = remarks;
    }

    public String getId() {
        return id;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getCountry() {
        return country;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getAddress() {
        return address;
    }

    public String getSiteType() {
        return siteType;
    }

    public String getGridType() {
        return gridType;
    }

    public String getInstalledCapacity() {
        return installedCapacity;
    }

    public String getElectricityPrice() {
        return electricityPrice;
    }

    public String getContactMobile() {
        return contactMobile;
    }

    public String getGatewayInterval() {
        return gatewayInterval;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getRemarks() {
        return remarks;
    }
}
