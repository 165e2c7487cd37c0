package com.dordatia.operator.Event;

import com.dordatia.operator.bean.EditDHCPBean;

/** Posted on EventBus after the DHCP / IP settings were edited; the index list shows the new values. */
public class EditDHCPEventBus {
    private final boolean on;
    private final EditDHCPBean bean;

    public EditDHCPEventBus(boolean on, EditDHCPBean bean) {
        this.on = on;
        this.bean = bean;
    }

    public boolean isOn() {
        return on;
    }

    public EditDHCPBean getBean() {
        return bean;
    }
}
