/*
 * Hands the string list straight to ItemDialogs.show with a null title and -1. It reports the
 * string at the index that comes back. The callback reads builder.list at that index, so the list
 * must keep its order and size while the dialog is open.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/** Picks one of a list of texts; reports the text. Shown as soon as it is built. */
public class SelectStringListDialog {

    public interface OnClick {
        void onNextClick(String name);
    }

    public static class SelectStringDialogBuilder {
        final Context context;
        final List<String> list;
        final OnClick onClick;

        public SelectStringDialogBuilder(Context context, List<String> list, OnClick onClick) {
            this.context = context;
            this.list = list;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public SelectStringListDialog(final SelectStringDialogBuilder builder) {
        dialog = ItemDialogs.show(builder.context, null, builder.list, -1, index -> {
            // Without a listener, the selection is dropped.
            if (builder.onClick != null) builder.onClick.onNextClick(builder.list.get(index));
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
