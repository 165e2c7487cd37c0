/*
 * Wraps one list of chart parameter choices so that a site's parameters can be split into groups.
 */
package com.dordatia.g3.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** A group of chart parameters. */
public class MySiteInfoAllDataParamsBean implements Serializable {

    /**
     * Starts empty rather than null.
     */
    private ArrayList<MySiteInfoAllDataParamsValueBean> paramValue = new ArrayList<>();

    public ArrayList<MySiteInfoAllDataParamsValueBean> getParamValue() {
        return paramValue;
    }

    public void setParamValue(ArrayList<MySiteInfoAllDataParamsValueBean> paramValue) {
        this.paramValue = paramValue;
    }
}
