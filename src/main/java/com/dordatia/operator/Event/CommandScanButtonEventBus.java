package com.dordatia.operator.Event;

/** Posted on EventBus when the scan button is pressed; type is the button state (0 start, 1 stop, 2 done). */
public class CommandScanButtonEventBus {
    private final int type;

    public CommandScanButtonEventBus(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
