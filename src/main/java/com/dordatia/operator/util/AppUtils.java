package com.dordatia.operator.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/** Small view and text helpers of the gateway screens. */
public final class AppUtils {
    /** Optional scheme, then a dotted host name or IPv4 address, optional port and path. */
    private static final Pattern URL = Pattern.compile(
            "^([a-zA-Z][a-zA-Z0-9+.-]*://)?([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+"
                    + "[a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?(:\\d{1,5})?(/\\S*)?$");

    private AppUtils() {
    }

    /** Device reply bytes as text (UTF-8); null gives "". */
    public static String onChangeString(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /** Hides the soft keyboard shown for the view's window; a null view does nothing. */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Server address check, e.g. "mqtt.example.com", "tcp://10.0.0.2:1883". */
    public static boolean isURL(String s) {
        return s != null && URL.matcher(s.trim()).matches();
    }
}
