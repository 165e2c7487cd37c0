package com.dordatia.operator.Event;

/** Posted on EventBus when the app language changes; BaseActivity restarts the UI. */
public class ChangeLanguageEventBus {
}
