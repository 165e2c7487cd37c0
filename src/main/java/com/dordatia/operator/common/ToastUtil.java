package com.dordatia.operator.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts; null contexts and empty messages are ignored.
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void showShort(Context context, String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context.getApplicationContext() != null ? context.getApplicationContext() : context,
                msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
