package com.dordatia.operator.Event;

/** Posted on EventBus when the scan result button is tapped; the scan page then checks its list. */
public class ClickScanResultEventBus {
    private final boolean click;

    public ClickScanResultEventBus(boolean click) {
        this.click = click;
    }

    public boolean isClick() {
        return click;
    }
}
