package com.dordatia.operator.Event;

/** Posted on RxBus with the site name and time zone chosen for a gateway installation. */
public class EventSiteName {
    private final String siteName;
    private final String timeZone;

    public EventSiteName(String siteName, String timeZone) {
        this.siteName = siteName;
        this.timeZone = timeZone;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getTimeZone() {
        return timeZone;
    }
}
