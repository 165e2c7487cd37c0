package com.dordatia.operator.Event;

/** Posted on EventBus after a gateway setting was changed; the gateway page reads all settings again. */
public class NewConfigurationSettingEventBus {
    private final boolean changed;

    public NewConfigurationSettingEventBus(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
