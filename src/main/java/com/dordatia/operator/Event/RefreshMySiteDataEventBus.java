package com.dordatia.operator.Event;

/** Posted on EventBus when the site list should reload. */
public class RefreshMySiteDataEventBus {
    private final boolean refresh;

    public RefreshMySiteDataEventBus(boolean refresh) {
        this.refresh = refresh;
    }

    public boolean isRefresh() {
        return refresh;
    }
}
