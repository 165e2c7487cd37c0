/*
 * Stand-in for the library com.j1adong.library (not served by any registry here; it is not listed in
 * shared/gaps/served.txt), written for this project because no registry serves it. Only the members
 * the app calls.
 */
package com.j1adong.library.utils;

import android.widget.EditText;

/** Text field helpers. */
public final class TextUtil {
    private TextUtil() {
    }

    /** Puts the cursor after the last character of {@code editText}. */
    public static void selectionToEnd(EditText editText) {
        if (editText == null) return;
        CharSequence text = editText.getText();
        editText.setSelection(text == null ? 0 : text.length());
    }
}
