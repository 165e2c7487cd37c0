/*
 * Carries the parameters of one site chart query: a time range, the site id, a mode and a type
 * string, the devices to chart and the keys to plot. Fill it either with the seven-argument
 * constructor or with the no-argument one followed by setters.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;

/** Request of getSiteChartData. */
public class SiteChartDataBean {

    /**
     * Begin and end are kept as text; nothing here parses them or checks that begin comes before
     * end.
     */
    private String begin;
    private String end;
    private String sid;
    private String mode;
    /**
     * Unlike the lists in the other beans, device and keys stay null after the no-argument
     * constructor, so set them before reading them.
     */
    private ArrayList<MySiteInfoChartDeviceBean> device;
    private ArrayList<MySiteInfoAllDataParamsValueBean> keys;
    private String type;

    public SiteChartDataBean() {
    }

    public SiteChartDataBean(String begin, String end, String sid, String mode, ArrayList<MySiteInfoChartDeviceBean> device, ArrayList<MySiteInfoAllDataParamsValueBean> keys, String type) {
        this.begin = begin;
        this.end = end;
        this.sid = sid;
        this.mode = mode;
        this.device = device;
        this.keys = keys;
        this.type = type;
    }

    public String getBegin() {
        return begin;
    }

    public void setBegin(String begin) {
        this.begin = begin;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public ArrayList<MySiteInfoChartDeviceBean> getDevice() {
        return device;
    }

    public void setDevice(ArrayList<MySiteInfoChartDeviceBean> device) {
        this.device = device;
    }

    public ArrayList<MySiteInfoAllDataParamsValueBean> getKeys() {
        return keys;
    }

    public void setKeys(ArrayList<MySiteInfoAllDataParamsValueBean> keys) {
        this.keys = keys;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
