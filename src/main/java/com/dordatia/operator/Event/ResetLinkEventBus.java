package com.dordatia.operator.Event;

/** Posted on EventBus to reset the LinKIT gateway to its factory settings. */
public class ResetLinkEventBus {
    public ResetLinkEventBus() {
    }
}
