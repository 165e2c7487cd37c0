/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library.connect.listener;

/**
 * Told when a device's link goes up ({@code Constants.STATUS_CONNECTED}) or down
 * ({@code Constants.STATUS_DISCONNECTED}). Called on the main thread.
 */
public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
