package com.dordatia.operator.bean;

import java.util.ArrayList;

/** The series handed to the web chart as JSON ({"list":[...]}). */
public class MyChartBean {
    private ArrayList<QSChartsLineBean> list;

    public MyChartBean(ArrayList<QSChartsLineBean> list) {
        this.list = list;
    }

    public ArrayList<QSChartsLineBean> getList() {
        return list;
    }

    public void setList(ArrayList<QSChartsLineBean> list) {
        this.list = list;
    }
}
