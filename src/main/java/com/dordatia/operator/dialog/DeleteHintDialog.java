/*
 * Builds and shows a confirmation AlertDialog from its constructor, using the builder's title as
 * the message. OK runs the builder's callback; Cancel only closes the dialog.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;

/** Asks to confirm a removal; OK runs OnClick. Shown as soon as it is built. */
public class DeleteHintDialog {

    public interface OnClick {
        void onClick();
    }

    public static class DeleteHintDialogBuilder {
        final Context context;
        final String title;
        final OnClick onClick;

        public DeleteHintDialogBuilder(Context context, String title, OnClick onClick) {
            this.context = context;
            this.title = title;
            this.onClick = onClick;
        }
    }

    /**
     * Kept only so dismiss can close the dialog the constructor already showed.
     */
    private final AlertDialog dialog;

    public DeleteHintDialog(final DeleteHintDialogBuilder builder) {
        dialog = new AlertDialog.Builder(builder.context)
                .setMessage(builder.title)
                .setPositiveButton(R.string.common_ok, (d, which) -> {
                    // AlertDialog closes itself when a button is pressed, and then this runs; with
                    // a null callback, OK only closes the dialog.
                    if (builder.onClick != null) builder.onClick.onClick();
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
