/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library;

/** Result codes of the requests and the connection states the client reports. */
public final class Constants {
    /** A request finished well. */
    public static final int REQUEST_SUCCESS = 0;
    /** A request failed (no device, no GATT, refused by the stack). */
    public static final int REQUEST_FAILED = -1;
    /** A request got no answer in time. */
    public static final int REQUEST_TIMEDOUT = -7;

    /** Connection state given to {@code BleConnectStatusListener}: the link is up. */
    public static final int STATUS_CONNECTED = 0x10;
    /** Connection state given to {@code BleConnectStatusListener}: the link is down. */
    public static final int STATUS_DISCONNECTED = 0x20;

    /** {@code BluetoothClient.getConnectStatus}: not connected. */
    public static final int STATUS_DEVICE_DISCONNECTED = 0;
    /** {@code BluetoothClient.getConnectStatus}: a connection is being made. */
    public static final int STATUS_DEVICE_CONNECTING = 1;
    /** {@code BluetoothClient.getConnectStatus}: connected and services discovered. */
    public static final int STATUS_DEVICE_CONNECTED = 2;

    private Constants() {
    }
}
