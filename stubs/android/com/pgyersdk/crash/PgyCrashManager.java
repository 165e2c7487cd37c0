/*
 * Stand-in for the Pgyer SDK (com.pgyersdk:sdk:3.0.9), written for this project because no registry
 * serves it. Pgyer is a crash-reporting service: this stand-in reports nothing and sends nothing.
 */
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

/** Crash reporting: here registering only logs that no crash reports are sent. */
public final class PgyCrashManager {
    private PgyCrashManager() {
    }

    /** Would install the Pgyer crash handler; the stand-in leaves the default handler in place. */
    public static void register(Context context) {
        Log.i("PgyCrashManager", "stand-in: crash reporting (Pgyer) is not available; nothing is sent");
    }
}
