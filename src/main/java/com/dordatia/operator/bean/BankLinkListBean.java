package com.dordatia.operator.bean;

/** One row of a BankLinkBean: the name (with its separator) and the value. */
public class BankLinkListBean {
    private String name;
    private String value;

    public BankLinkListBean() {
    }

    public BankLinkListBean(String name, String value) {
        this.name = name;
        this.value = value;
    }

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
