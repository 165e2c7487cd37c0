/*
 * Holds a site's summary: a SiteInformation with its Config, and power and energy figures kept as
 * display text, some plain and some already carrying a unit. The class has no setters, and eTotal
 * is the only public field, read directly since it has no getter. SiteInformation and Config both
 * start as new empty objects, so getSiteInformation().getConfig().getPicture() returns null
 * instead of throwing before data arrives.
 */
package com.dordatia.g3.bean;

/**
 * Site summary of getNewSiteInfo: the site's own data and its power figures as text.
 */
public class MySiteInfoBean {

    /** Never null: screens read siteInformation.id before the first answer. */
    private SiteInformation siteInformation = new SiteInformation();
    /**
     * The figures are strings, not numbers, so they are shown as they are and must be parsed
     * before any arithmetic.
     */
    private String currentPower;
    private String etoday;
    private String someDayEtotal;
    /**
     * Public and without a getter, unlike the other figures, so it is read as a field.
     */
    public String eTotal;
    private String currentPowerWithUnit;
    private String etodayWithUnit;
    private String someDayEtotalUnit;
    private String yearTotalWithUnit;

    public SiteInformation getSiteInformation() {
        return siteInformation;
    }

    public String getCurrentPower() {
        return currentPower;
    }

    public String getEtoday() {
        return etoday;
    }

    public String getSomeDayEtotal() {
        return someDayEtotal;
    }

    public String getCurrentPowerWithUnit() {
        return currentPowerWithUnit;
    }

    public String getEtodayWithUnit() {
        return etodayWithUnit;
    }

    public String getSomeDayEtotalUnit() {
        return someDayEtotalUnit;
    }

    public String getYearTotalWithUnit() {
        return yearTotalWithUnit;
    }

    public static class SiteInformation {
        /**
         * May still be null when screens read it, because only the SiteInformation object is
         * guaranteed to exist.
         */
        private String id;
        private String address;
        private String createdAt;
        private String timeZone;
        /** "2" normal, "3" abnormal, "4" offline. */
        private String siteStatus;
        /**
         * Starts as an empty Config, so getConfig never returns null.
         */
        private Config config = new Config();

        public String getId() {
            return id;
        }

        public String getAddress() {
            return address;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getTimeZone() {
            return timeZone;
        }

        public String getSiteStatus() {
            return siteStatus;
        }

        public Config getConfig() {
            return config;
        }
    }

    public static class Config {
        /** Address of the site photo. */
        private String picture;

        public String getPicture() {
            return picture;
        }
    }
}
