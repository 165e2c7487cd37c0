/*
 * Passes the caller's title and group names to ItemDialogs.show and keeps the returned AlertDialog
 * for dismiss. The pick arrives as a position and is forwarded as is through onSelect. The caller
 * indexes its own list with it, so that list must stay in the same order as the names passed here.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/** Picks one register group (setting mode) by name; reports its index. Shown at once. */
public class NewMySiteInfoExpertSelectCommandDialog {

    public interface OnClick {
        void onSelect(int index);
    }

    public static class NewMySiteInfoExpertSelectCommandDialogBuilder {
        final Context context;
        final String title;
        final List<String> list;
        final OnClick onClick;

        public NewMySiteInfoExpertSelectCommandDialogBuilder(Context context, String title, List<String> list, OnClick onClick) {
            this.context = context;
            this.title = title;
            this.list = list;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public NewMySiteInfoExpertSelectCommandDialog(final NewMySiteInfoExpertSelectCommandDialogBuilder builder) {
        dialog = ItemDialogs.show(builder.context, builder.title, builder.list, -1, index -> {
            // With a null onClick the pick is dropped.
            if (builder.onClick != null) builder.onClick.onSelect(index);
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
