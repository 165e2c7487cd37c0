package com.dordatia.operator.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Scanned devices of one model on the daisy chain: the model as title and its rows.
 */
public class ScanDaisyChainBean implements Serializable {
    private String title;
    private List<NewConfigFlexGatewayIndexBean> list;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<NewConfigFlexGatewayIndexBean> getList() {
        return list;
    }

    public void setList(List<NewConfigFlexGatewayIndexBean> list) {
        this.list = list;
    }
}
