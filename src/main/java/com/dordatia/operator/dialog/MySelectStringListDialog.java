/*
 * Hands the title and list to ItemDialogs.show and keeps the AlertDialog it returns so that
 * dismiss can close it. The index that comes back is turned into text with get on that same list,
 * so the list must not change while the dialog is open.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

/** Picks one of a list of texts under a title; reports the text. Shown as soon as it is built. */
public class MySelectStringListDialog {

    public interface SelectStringListener {
        void selectStringListener(String choiceItem);
    }

    public static class MySelectStringListDialogBuilder {
        final Context context;
        final String title;
        final List<String> list;
        final SelectStringListener listener;

        public MySelectStringListDialogBuilder(Context context, String title, List<String> list, SelectStringListener listener) {
            this.context = context;
            this.title = title;
            this.list = list;
            this.listener = listener;
        }
    }

    private final AlertDialog dialog;

    public MySelectStringListDialog(final MySelectStringListDialogBuilder builder) {
        dialog = ItemDialogs.show(builder.context, builder.title, builder.list, -1, index -> {
            // With a null listener a pick is dropped. Otherwise the index is looked up in
            // builder.list, the list that was shown, and its text is reported.
            if (builder.listener != null) builder.listener.selectStringListener(builder.list.get(index));
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
