package com.dordatia.operator.Event;

/** Posted on EventBus when the device has no internet connection. */
public class NoInternetEventBus {
}
