package com.dordatia.operator.util.bleutils;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.BluetoothContext;

/**
 * The one BluetoothClient of the app, made on first use with the context the application gave
 * BluetoothContext.
 */
public class ClientManager {

    private static volatile BluetoothClient client;

    private ClientManager() {
    }

    public static BluetoothClient getClient() {
        if (client == null) {
            synchronized (ClientManager.class) {
                if (client == null) {
                    if (BluetoothContext.get() == null) {
                        throw new IllegalStateException("BluetoothContext.set was not called");
                    }
                    client = new BluetoothClient(BluetoothContext.get());
                }
            }
        }
        return client;
    }
}
