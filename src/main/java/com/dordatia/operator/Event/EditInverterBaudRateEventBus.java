package com.dordatia.operator.Event;

/** Posted on EventBus after the inverter baud rate (ser0 line) was changed. */
public class EditInverterBaudRateEventBus {
    private final boolean changed;
    private final String value;

    public EditInverterBaudRateEventBus(boolean changed, String value) {
        this.changed = changed;
        this.value = value;
    }

    public boolean isChanged() {
        return changed;
    }

    public String getValue() {
        return value;
    }
}
