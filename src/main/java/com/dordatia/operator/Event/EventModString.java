package com.dordatia.operator.Event;

/** Posted on RxBus with one line of the Modbus console: sent or received, and whether it is an error. */
public class EventModString {
    private final String event;
    private final boolean send;
    private final boolean error;

    public EventModString(String event, boolean send, boolean error) {
        this.event = event;
        this.send = send;
        this.error = error;
    }

    public String getEvent() {
        return event;
    }

    public boolean isSend() {
        return send;
    }

    public boolean isError() {
        return error;
    }
}
