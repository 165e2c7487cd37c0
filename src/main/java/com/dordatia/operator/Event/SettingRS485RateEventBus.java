package com.dordatia.operator.Event;

/** Posted on EventBus with the RS485 address and the index of the chosen baud rate (-1 none). */
public class SettingRS485RateEventBus {
    private final boolean set;
    private final int address;
    private final int rate;

    public SettingRS485RateEventBus(boolean set, int address, int rate) {
        this.set = set;
        this.address = address;
        this.rate = rate;
    }

    public boolean isSet() {
        return set;
    }

    public int getAddress() {
        return address;
    }

    public int getRate() {
        return rate;
    }
}
