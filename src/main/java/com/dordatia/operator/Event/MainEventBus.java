package com.dordatia.operator.Event;

/** Event for the main screen; BaseActivity subscribes to it. */
public class MainEventBus {
}
