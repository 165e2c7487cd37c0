/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library.connect.response;

/** Result of turning notifications off. Called on the main thread. */
public interface BleUnnotifyResponse {
    void onResponse(int code);
}
