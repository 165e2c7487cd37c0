package com.dordatia.operator.Event;

import java.util.List;

/** Posted on RxBus with the protocol config commands to send; nodeList marks the device-list commands. */
public class EventListStringTreatyConfigs {
    private final List<byte[]> list;
    private final boolean nodeList;
    private final String protocolKey;

    public EventListStringTreatyConfigs(List<byte[]> list, boolean nodeList, String protocolKey) {
        this.list = list;
        this.nodeList = nodeList;
        this.protocolKey = protocolKey;
    }

    public List<byte[]> getList() {
        return list;
    }

    public boolean isNodeList() {
        return nodeList;
    }

    public String getProtocolKey() {
        return protocolKey;
    }
}
