package com.dordatia.operator.bean;

/** A LinKIT setting to send: full key ("mqtt1.server"), its second part ("server") and the value. */
public class NewCommandBean {
    private String key;
    private String second;
    private String value;

    public NewCommandBean(String key, String second, String value) {
        this.key = key;
        this.second = second;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecond() {
        return second;
    }

    public void setSecond(String second) {
        this.second = second;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
