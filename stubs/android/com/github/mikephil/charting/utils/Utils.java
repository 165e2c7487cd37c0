/*
 * Stand-in for the library MPAndroidChart (com.github.PhilJay:MPAndroidChart:v3.1.0), written for this
 * project because no registry serves it. The app draws no chart with it; it only calls Utils.init.
 */
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/** Chart utilities; only the start-up call the app makes. */
public final class Utils {
    private static DisplayMetrics metrics;

    private Utils() {
    }

    /** Keeps the display metrics of {@code context}, as the chart library does before drawing. */
    public static void init(Context context) {
        if (context != null) metrics = context.getResources().getDisplayMetrics();
    }
}
