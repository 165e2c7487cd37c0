package com.dordatia.operator.Event;

/** Posted on RxBus with the path of a picture that was uploaded. */
public class EventFilePath {
    private final String path;

    public EventFilePath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
