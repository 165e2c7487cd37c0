package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Scanned devices of one model on the daisy chain: the model as title and its rows.
 */
public class ScanDaisyChainBean implements Serializable {
    private String title;
    private ArrayList<NewConfigFlexGatewayIndexBean> list;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<NewConfigFlexGatewayIndexBean> getList() {
        return list;
    }

    public void setList(ArrayList<NewConfigFlexGatewayIndexBean> list) {
        this.list = list;
    }
}
