/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** Result of a connect: the code and, on success, the services found. Called on the main thread. */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
