/*
 * Holds one tested row of a gateway test log as a title and a detail string, both null until set;
 * it is Serializable so it can travel inside SendHandleLogBean.
 */
package com.dordatia.operator.bean;

import java.io.Serializable;

/**
 * One tested row of a gateway test log.
 */
public class SendHandleLogValueBean implements Serializable {
    private String titleString;
    private String detailString;

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String titleString) {
        this.titleString = titleString;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }
}
