package com.dordatia.operator.common;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

/**
 * Short messages at the bottom of an activity's content.
 */
public class SnackUtil {

    private SnackUtil() {
    }

    /**
     * Shows msg as a short Snackbar with no action; an empty message shows nothing. Falls back to a
     * toast when the activity has no content view yet.
     */
    public static void shortWithoutAct(Activity activity, String msg) {
        if (activity == null || TextUtils.isEmpty(msg)) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Snackbar.make(content, msg, Snackbar.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            // No suitable parent or theme for a Snackbar.
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }
}
