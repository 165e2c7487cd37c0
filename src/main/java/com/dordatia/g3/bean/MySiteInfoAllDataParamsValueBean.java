package com.dordatia.g3.bean;

import java.io.Serializable;

/** A chart parameter: its key (value), its label (title); click marks it picked. */
public class MySiteInfoAllDataParamsValueBean implements Serializable {

    private String value;
    private String title;
    private boolean click;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean getClick() {
        return click;
    }

    public void setClick(boolean click) {
        this.click = click;
    }
}
