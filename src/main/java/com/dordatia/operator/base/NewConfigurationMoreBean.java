/*
 * Plain holder of one name string and one value string, both null until set, with no formatting or
 * checks.
 */
package com.dordatia.operator.base;

/**
 * A name/value row of the gateway's more-settings list.
 */
public class NewConfigurationMoreBean {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
