package com.dordatia.operator.Event;

/** Posted on EventBus with the state the scan button should show next (0 start, 1 stop, 2 done). */
public class CommandScanButtonStateEventBus {
    private final int type;

    public CommandScanButtonStateEventBus(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
