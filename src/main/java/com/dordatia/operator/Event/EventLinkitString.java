package com.dordatia.operator.Event;

/** Posted on RxBus with a LinKIT notice such as "ENABLED_SAVE". */
public class EventLinkitString {
    private final String event;

    public EventLinkitString(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
