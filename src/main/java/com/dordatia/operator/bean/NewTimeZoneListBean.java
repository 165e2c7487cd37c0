/*
 * Holds one time zone entry, with a label per language and its zone id, read and written by Gson.
 */
package com.dordatia.operator.bean;

import com.google.gson.annotations.SerializedName;

/** One time zone: Chinese and English labels and the zone id (e.g. "Europe/Berlin"). */
public class NewTimeZoneListBean {
    /**
     * The annotations fix the JSON keys to key_CN and key_EN, so the fields can be renamed without
     * changing the wire format.
     */
    @SerializedName("key_CN")
    private String key_CN;
    @SerializedName("key_EN")
    private String key_EN;
    /**
     * No annotation, so its JSON key is the field name value.
     */
    private String value;

    public NewTimeZoneListBean() {
    }

    public NewTimeZoneListBean(String key_CN, String key_EN, String value) {
        this.key_CN = key_CN;
        this.key_EN = key_EN;
        this.value = value;
    }

    public String getKey_CN() {
        return key_CN;
    }

    public void setKey_CN(String key_CN) {
        this.key_CN = key_CN;
    }

    public String getKey_EN() {
        return key_EN;
    }

    public void setKey_EN(String key_EN) {
        this.key_EN = key_EN;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
