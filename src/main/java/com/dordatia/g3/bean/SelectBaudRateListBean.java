/*
 * Groups the three option lists of the RS485 dialog (speed, parity and stop bits), each a list of
 * SelectBaudRateBean choices.
 */
package com.dordatia.g3.bean;

import java.util.ArrayList;

/** Choices of the RS485 dialog. */
public class SelectBaudRateListBean {

    /**
     * Each list starts empty rather than null, and each setter keeps the passed list by reference
     * instead of copying it.
     */
    private ArrayList<SelectBaudRateBean> speedList = new ArrayList<>();
    private ArrayList<SelectBaudRateBean> parityList = new ArrayList<>();
    private ArrayList<SelectBaudRateBean> stopList = new ArrayList<>();

    public ArrayList<SelectBaudRateBean> getSpeedList() {
        return speedList;
    }

    public void setSpeedList(ArrayList<SelectBaudRateBean> speedList) {
        this.speedList = speedList;
    }

    public ArrayList<SelectBaudRateBean> getParityList() {
        return parityList;
    }

    public void setParityList(ArrayList<SelectBaudRateBean> parityList) {
        this.parityList = parityList;
    }

    public ArrayList<SelectBaudRateBean> getStopList() {
        return stopList;
    }

    public void setStopList(ArrayList<SelectBaudRateBean> stopList) {
        this.stopList = stopList;
    }
}
