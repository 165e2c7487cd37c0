package com.dordatia.operator.Event;

import com.dordatia.operator.bean.protocol.RegisterBean;

import java.util.List;

/** Posted on EventBus when a register group of a scanned device is chosen; opens its settings page. */
public class ScanDaisyChainSettingListEventBus {
    private final boolean open;
    private final int type;
    private final String groupId;
    private final List<RegisterBean> list;

    public ScanDaisyChainSettingListEventBus(boolean open, int type, String groupId, List<RegisterBean> list) {
        this.open = open;
        this.type = type;
        this.groupId = groupId;
        this.list = list;
    }

    public boolean isOpen() {
        return open;
    }

    public int getType() {
        return type;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<RegisterBean> getList() {
        return list;
    }
}
