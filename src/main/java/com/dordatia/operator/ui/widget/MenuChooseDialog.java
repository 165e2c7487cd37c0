/*
 * Builds a fresh AppCompat AlertDialog on each show, with two rows, new and load previous, titled
 * with the current type. A tap dismisses the dialog, then row 0 calls chooseNew and any other row
 * calls loadOld; with no listener it only closes. The listener is read at tap time, so a listener
 * set while the dialog is open still gets the call. The negative button only closes.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.operator.R;

/**
 * Asks how to add a protocol of a port type: start a new one or load a previous one. The type is
 * set before each show and read back by the listener.
 */
public class MenuChooseDialog {

    public interface OnMenuClickListener {
        void chooseNew();

        void loadOld();
    }

    private final Context context;
    private String type;
    private OnMenuClickListener listener;

    public MenuChooseDialog(Context context) {
        this.context = context;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setListener(OnMenuClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        // The row labels are looked up on each show, so they follow the context's current
        // resources.
        String[] items = {context.getString(R.string.menu_choose_new), context.getString(R.string.menu_choose_load_previous)};
        new AlertDialog.Builder(context)
                .setTitle(type)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (listener == null) {
                            return;
                        }
                        // Only two rows exist, so which is 0 or 1, and 1 falls through to loadOld.
                        if (which == 0) {
                            listener.chooseNew();
                        } else {
                            listener.loadOld();
                        }
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
