package com.dordatia.operator.Event;

/** Posted on EventBus with a config command to queue for the gateway; commandKey is the setting key. */
public class NewConfigFlexGatewayCommandEventBus {
    private final boolean add;
    private final String commandKey;
    private final byte[] command;

    public NewConfigFlexGatewayCommandEventBus(boolean add, String commandKey, byte[] command) {
        this.add = add;
        this.commandKey = commandKey;
        this.command = command;
    }

    public boolean isAdd() {
        return add;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public byte[] getCommand() {
        return command;
    }
}
