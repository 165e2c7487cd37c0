/*
 * Stand-in for the library com.j1adong.library (not served by any registry here; it is not listed in
 * shared/gaps/served.txt), written for this project because no registry serves it. Only the members
 * the app calls.
 */
package com.j1adong.library.utils;

import android.content.Context;

/** dp / px conversions with the display density of a context. */
public final class DensityUtils {
    private DensityUtils() {
    }

    public static int dp2px(Context context, float dpValue) {
        return Math.round(dpValue * density(context));
    }

    public static int px2dp(Context context, float pxValue) {
        return Math.round(pxValue / density(context));
    }

    private static float density(Context context) {
        return context != null ? context.getResources().getDisplayMetrics().density
                : android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }
}
