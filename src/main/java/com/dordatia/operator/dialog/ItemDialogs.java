/*
 * Shows a list of strings in an AlertDialog and reports the tapped index to a Choice, closing the
 * dialog on the tap; a valid checked index marks that row.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;

import java.util.List;

/** The single-choice list behind the select dialogs. */
final class ItemDialogs {

    interface Choice {
        void onChoice(int index);
    }

    private ItemDialogs() {
    }

    /** Shows the items (title may be null); a tap closes the dialog and reports the index. */
    static AlertDialog show(Context context, String title, List<String> items, int checked, final Choice choice) {
        // A null list shows an empty dialog rather than failing.
        String[] array = items == null ? new String[0] : items.toArray(new String[0]);
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        if (title != null) {
            b.setTitle(title);
        }
        // Only an index inside the list gets a radio mark. For three items, a checked value of -1
        // or 5 falls back to a plain list.
        if (checked >= 0 && checked < array.length) {
            b.setSingleChoiceItems(array, checked, (d, which) -> {
                d.dismiss();
                if (choice != null) choice.onChoice(which);
            });
        } else {
            b.setItems(array, (d, which) -> {
                d.dismiss();
                if (choice != null) choice.onChoice(which);
            });
        }
        b.setNegativeButton(R.string.common_cancel, null);
        return b.show();
    }
}
