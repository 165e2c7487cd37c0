/*
 * Pairs a country with the list of time zone strings offered for it.
 */
package com.dordatia.operator.bean;

import java.util.ArrayList;
import java.util.List;

/** A country with the time zones a site in it may take. */
public class MySiteSettingCountryZoneBean {
    private String country;
    private String countryValue;
    private List<String> timeZone = new ArrayList<>();

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryValue() {
        return countryValue;
    }

    public void setCountryValue(String countryValue) {
        this.countryValue = countryValue;
    }

    /**
     * Swaps a null list for a stored empty one, so a country with no zones yields an empty list,
     * and adding to that list changes this bean.
     */
    public List<String> getTimeZone() {
        if (timeZone == null) {
            timeZone = new ArrayList<>();
        }
        return timeZone;
    }

    public void setTimeZone(List<String> timeZone) {
        this.timeZone = timeZone;
    }
}
