/*
 * Holds one response of the site list: the sites of the page plus the counts of all, online,
 * abnormal and offline sites and the total capacity. Each site, SiteInformations, carries its
 * descriptive fields, its live power and energy figures, a status code and a nested
 * LatitudeLongitude. The outer bean and both nested types implement Serializable, so a whole page
 * or a single site can go into a Bundle or Intent.
 */
package com.dordatia.g3.bean.site;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the site list with the site counts per status (getNewSiteList).
 */
public class NewSiteListBean implements Serializable {

    /**
     * Starts as an empty ArrayList, so a response without sites still yields a list to iterate.
     * setSiteInformations keeps the caller's List as given, so serializing this bean then depends
     * on that list's class being Serializable.
     */
    private List<SiteInformations> siteInformations = new ArrayList<>();
    /**
     * The counts and the capacity are kept as strings, exactly as received; nothing here converts
     * them or checks that online, abnormal and offline add up to the total.
     */
    private String totalSites;
    private String onlineSites;
    private String abnormalSites;
    private String offlineSites;
    private String totalCapacity;

    public List<SiteInformations> getSiteInformations() {
        return siteInformations;
    }

    public void setSiteInformations(List<SiteInformations> siteInformations) {
        this.siteInformations = siteInformations;
    }

    public String getTotalSites() {
        return totalSites;
    }

    public void setTotalSites(String totalSites) {
        this.totalSites = totalSites;
    }

    public String getOnlineSites() {
        return onlineSites;
    }

    public void setOnlineSites(String onlineSites) {
        this.onlineSites = onlineSites;
    }

    public String getAbnormalSites() {
        return abnormalSites;
    }

    public void setAbnormalSites(String abnormalSites) {
        this.abnormalSites = abnormalSites;
    }

    public String getOfflineSites() {
        return offlineSites;
    }

    public void setOfflineSites(String offlineSites) {
        this.offlineSites = offlineSites;
    }

    public String getTotalCapacity() {
        return totalCapacity;
    }

    public void setTotalCapacity(String totalCapacity) {
        this.totalCapacity = totalCapacity;
    }

    /** One site of the list; also handed between screens as a Serializable extra. */
    public static class SiteInformations implements Serializable {
        /**
         * Descriptive fields from id through remarks are plain strings set as received, so units
         * such as installedCapacity, rateUnit or temperatureUnit travel as text alongside their
         * values.
         */
        private String id;
        private String siteName;
        private String country;
        private String timeZone;
        private String address;
        private String siteType;
        private String gridType;
        private String installedCapacity;
        private String electricityPrice;
        private String rateUnit;
        private String contactMobile;
        /**
         * gatewayInterval is text; callers that need a number must parse it and handle a null or
         * non-numeric value.
         */
        private String gatewayInterval;
        private String temperatureUnit;
        private String remarks;
        /**
         * currentPower and etoday are doubles, so a site that reports nothing reads as 0.0 rather
         * than null, and the two cases cannot be told apart.
         */
        private double currentPower;
        private double etoday;
        private String updatedAt;
        /** 1..4; 2 normal, 3 abnormal, 4 offline. */
        private int siteStatus;
        /**
         * Created eagerly so that getLatitudeLongitude is non-null on a new site; a
         * setLatitudeLongitude(null) call replaces it with null.
         */
        private LatitudeLongitude latitudeLongitude = new LatitudeLongitude();

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getSiteType() {
            return siteType;
        }

        public void setSiteType(String siteType) {
            this.siteType = siteType;
        }

        public String getGridType() {
            return gridType;
        }

        public void setGridType(String gridType) {
            this.gridType = gridType;
        }

        public String getInstalledCapacity() {
            return installedCapacity;
        }

        public void setInstalledCapacity(String installedCapacity) {
            this.installedCapacity = installedCapacity;
        }

        public String getElectricityPrice() {
            return electricityPrice;
        }

        public void setElectricityPrice(String electricityPrice) {
            this.electricityPrice = electricityPrice;
        }

        public String getRateUnit() {
            return rateUnit;
        }

        public void setRateUnit(String rateUnit) {
            this.rateUnit = rateUnit;
        }

        public String getContactMobile() {
            return contactMobile;
        }

        public void setContactMobile(String contactMobile) {
            this.contactMobile = contactMobile;
        }

        public String getGatewayInterval() {
            return gatewayInterval;
        }

        public void setGatewayInterval(String gatewayInterval) {
            this.gatewayInterval = gatewayInterval;
        }

        public String getTemperatureUnit() {
            return temperatureUnit;
        }

        public void setTemperatureUnit(String temperatureUnit) {
            this.temperatureUnit = temperatureUnit;
        }

        public String getRemarks() {
            return remarks;
        }

        public void setRemarks(String remarks) {
            this.remarks = remarks;
        }

        public double getCurrentPower() {
            return currentPower;
        }

        public void setCurrentPower(double currentPower) {
            this.currentPower = currentPower;
        }

        public double getEtoday() {
            return etoday;
        }

        public void setEtoday(double etoday) {
            this.etoday = etoday;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public void setUpdatedAt(String updatedAt) {
            this.updatedAt = updatedAt;
        }

        /**
         * Returns 0 when the status was never set, which lies outside the documented range.
         */
        public int getSiteStatus() {
            return siteStatus;
        }

        public void setSiteStatus(int siteStatus) {
            this.siteStatus = siteStatus;
        }

        public LatitudeLongitude getLatitudeLongitude() {
            return latitudeLongitude;
        }

        public void setLatitudeLongitude(LatitudeLongitude latitudeLongitude) {
            this.latitudeLongitude = latitudeLongitude;
        }
    }

    /**
     * Coordinates of a site; SiteInformations can be serialized only if this nested object can be,
     * so it implements Serializable too.
     */
    public static class LatitudeLongitude implements Serializable {
        private double latitude;
        private float longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public float getLongitude() {
            return longitude;
        }

        public void setLongitude(float longitude) {
            this.longitude = longitude;
        }
    }
}
