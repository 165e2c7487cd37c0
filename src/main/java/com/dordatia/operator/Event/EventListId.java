package com.dordatia.operator.Event;

/** Posted on RxBus with a new Modbus-id range (start..end) of a device type and protocol key. */
public class EventListId {
    private final int startId;
    private final int endId;
    private final String type;
    private final String keyName;

    public EventListId(int startId, int endId, String type, String keyName) {
        this.startId = startId;
        this.endId = endId;
        this.type = type;
        this.keyName = keyName;
    }

    public int getStartId() {
        return startId;
    }

    public int getEndId() {
        return endId;
    }

    public String getType() {
        return type;
    }

    public String getKeyName() {
        return keyName;
    }
}
