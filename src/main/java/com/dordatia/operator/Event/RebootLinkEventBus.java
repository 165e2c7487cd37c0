package com.dordatia.operator.Event;

/** Posted on EventBus to save the LinKIT settings and restart the gateway. */
public class RebootLinkEventBus {
    private final boolean reboot;

    public RebootLinkEventBus(boolean reboot) {
        this.reboot = reboot;
    }

    public boolean isReboot() {
        return reboot;
    }
}
