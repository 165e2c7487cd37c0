/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library.connect.response;

/** Result of a characteristic write. Called on the main thread. */
public interface BleWriteResponse {
    void onResponse(int code);
}
