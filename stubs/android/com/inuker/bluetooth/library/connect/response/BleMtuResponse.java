/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library.connect.response;

/** Result of an MTU request: the code and the MTU now in force. Called on the main thread. */
public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
