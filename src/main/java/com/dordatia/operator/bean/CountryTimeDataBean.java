/*
 * Carries two lists, countries and time zones, that start empty rather than null. The setters
 * replace a whole list with the one given, and that list may be null. Each CountryDataBean pairs
 * the two display names with the stored value and the currency, and it keeps a rate of "1" unless
 * one is set.
 */
package com.dordatia.operator.bean;

import java.util.ArrayList;

/** The countries and time zones a site can take, as synchronised from the cloud. */
public class CountryTimeDataBean {
    /**
     * Starts empty, so the getter returns a usable list until a setter passes null.
     */
    private ArrayList<CountryDataBean> countryData = new ArrayList<>();
    private ArrayList<NewTimeZoneListBean> timeZoneData = new ArrayList<>();

    public ArrayList<CountryDataBean> getCountryData() {
        return countryData;
    }

    public void setCountryData(ArrayList<CountryDataBean> countryData) {
        this.countryData = countryData;
    }

    public ArrayList<NewTimeZoneListBean> getTimeZoneData() {
        return timeZoneData;
    }

    public void setTimeZoneData(ArrayList<NewTimeZoneListBean> timeZoneData) {
        this.timeZoneData = timeZoneData;
    }

    /** One country: its names, the value stored on a site, its currency and that currency's rate. */
    public static class CountryDataBean {
        private String countryCN;
        private String countryEN;
        private String countryValue;
        private String rateName;
        /** Rate of the currency against the stored price; "1" when unknown. */
        private String rateValue = "1";

        public CountryDataBean() {
        }

        /**
         * The constructor takes no rate, so rateValue stays "1" until setRateValue is called; for
         * example, new CountryDataBean(cn, en, value, name).getRateValue() is "1".
         */
        public CountryDataBean(String countryCN, String countryEN, String countryValue, String rateName) {
            this.countryCN = countryCN;
            this.countryEN = countryEN;
            this.countryValue = countryValue;
            this.rateName = rateName;
        }

        public String getCountryCN() {
            return countryCN;
        }

        public void setCountryCN(String countryCN) {
            this.countryCN = countryCN;
        }

        public String getCountryEN() {
            return countryEN;
        }

        public void setCountryEN(String countryEN) {
            this.countryEN = countryEN;
        }

        public String getCountryValue() {
            return countryValue;
        }

        public void setCountryValue(String countryValue) {
            this.countryValue = countryValue;
        }

        public String getRateName() {
            return rateName;
        }

        public void setRateName(String rateName) {
            this.rateName = rateName;
        }

        public String getRateValue() {
            return rateValue;
        }

        /**
         * Stores the text as given without parsing it, so a value that is not a number is kept
         * unchanged.
         */
        public void setRateValue(String rateValue) {
            this.rateValue = rateValue;
        }
    }
}
