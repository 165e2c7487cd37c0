/*
 * Shows the names of a register's enum values as an AlertDialog item list with a cancel button and
 * reports the EnumValue behind the tapped row. The builder only carries the context, title, values
 * and listener. The constructor reads them, builds the dialog and keeps it so dismiss can close it
 * later. Names are collected in list order, so a row's position is also the value's index.
 */
package com.dordatia.operator.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;
import com.dordatia.operator.bean.protocol.RegisterBean;

import java.util.List;

/** Picks one of a register's enum values; shown as soon as it is built. */
public class SelectEnumValuesDialog {

    public interface OnClick {
        void onSure(RegisterBean.EnumValue enumValue);
    }

    public static class SelectEnumValuesDialogBuilder {
        final Context context;
        final String title;
        final List<RegisterBean.EnumValue> enumValues;
        final OnClick onClick;

        public SelectEnumValuesDialogBuilder(Context context, String title, List<RegisterBean.EnumValue> enumValues, OnClick onClick) {
            this.context = context;
            this.title = title;
            this.enumValues = enumValues;
            this.onClick = onClick;
        }
    }

    private final AlertDialog dialog;

    public SelectEnumValuesDialog(final SelectEnumValuesDialogBuilder builder) {
        final List<RegisterBean.EnumValue> values = builder.enumValues;
        // A null list gives zero rows, so the dialog shows only its title and cancel button and
        // the listener can never be called.
        String[] names = new String[values == null ? 0 : values.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = values.get(i).getName();
        }
        dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setItems(names, (d, which) -> {
                    // The dialog closes on any tap, even when no listener is set.
                    d.dismiss();
                    if (builder.onClick != null) {
                        // which is the tapped row, so row 2 picks values.get(2).
                        builder.onClick.onSure(values.get(which));
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
