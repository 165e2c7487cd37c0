package com.dordatia.operator.Event;

/** Posted on EventBus after the MQTT server of a G2 gateway was changed; the MQTT type page refreshes. */
public class ChangeMQTTServerEventBus {
    private final boolean changed;

    public ChangeMQTTServerEventBus(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
