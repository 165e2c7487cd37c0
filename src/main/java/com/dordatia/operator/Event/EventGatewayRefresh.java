package com.dordatia.operator.Event;

/** Posted on RxBus when a gateway list should reload; type tells which (3 after a LinKIT session ends). */
public class EventGatewayRefresh {
    private final int type;

    public EventGatewayRefresh(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
