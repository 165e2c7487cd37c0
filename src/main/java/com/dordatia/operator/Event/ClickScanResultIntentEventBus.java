package com.dordatia.operator.Event;

import com.dordatia.operator.bean.ScanDaisyChainBean;

import java.util.ArrayList;

/** Posted on EventBus with the devices found by a Modbus-id scan, to open the daisy chain list. */
public class ClickScanResultIntentEventBus {
    private final boolean open;
    private final ArrayList<ScanDaisyChainBean> list;

    public ClickScanResultIntentEventBus(boolean open, ArrayList<ScanDaisyChainBean> list) {
        this.open = open;
        this.list = list;
    }

    public boolean isOpen() {
        return open;
    }

    public ArrayList<ScanDaisyChainBean> getList() {
        return list;
    }
}
