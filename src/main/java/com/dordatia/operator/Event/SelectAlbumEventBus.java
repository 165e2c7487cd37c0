package com.dordatia.operator.Event;

/** Posted on EventBus to pick a site picture from the album. */
public class SelectAlbumEventBus {
    private final boolean select;
    private final String siteId;

    public SelectAlbumEventBus(boolean select, String siteId) {
        this.select = select;
        this.siteId = siteId;
    }

    public boolean isSelect() {
        return select;
    }

    public String getSiteId() {
        return siteId;
    }
}
