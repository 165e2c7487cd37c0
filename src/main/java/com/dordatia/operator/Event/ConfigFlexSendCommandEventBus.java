package com.dordatia.operator.Event;

/** Posted on EventBus to send "set <key> <value>" to the LinKIT gateway. */
public class ConfigFlexSendCommandEventBus {
    private final String key;
    private final String value;

    public ConfigFlexSendCommandEventBus(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
