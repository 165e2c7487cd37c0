package com.dordatia.operator.Event;

/** Posted on EventBus after a site's address / GPS position was saved; the site list reloads. */
public class MySiteGPSChangeEventBus {
    private final boolean changed;

    public MySiteGPSChangeEventBus(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
