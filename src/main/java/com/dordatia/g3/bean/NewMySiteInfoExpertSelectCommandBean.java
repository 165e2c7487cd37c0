package com.dordatia.g3.bean;

/** A function code choice; check marks the current one. */
public class NewMySiteInfoExpertSelectCommandBean {

    private String value;
    private boolean check;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
