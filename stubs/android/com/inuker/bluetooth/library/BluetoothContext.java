/*
 * Stand-in for the library BluetoothKit (com.inuker.bluetooth:library:1.4.0), written for this project
 * because no registry serves it. Only the members the app calls.
 */
package com.inuker.bluetooth.library;

import android.content.Context;

/** Holds the application context the Bluetooth code works with. */
public final class BluetoothContext {
    private static Context context;

    private BluetoothContext() {
    }

    public static void set(Context ctx) {
        context = ctx != null && ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context get() {
        return context;
    }
}
