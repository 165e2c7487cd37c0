/*
 * Stand-in for the library com.j1adong.library (not served by any registry here; it is not listed in
 * shared/gaps/served.txt), written for this project because no registry serves it. Only the members
 * the app calls.
 */
package com.j1adong.library.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** Facts about the installed app. */
public final class SystemUtils {
    private SystemUtils() {
    }

    /** The app's versionName from the package manager, or "" when it cannot be read. */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
