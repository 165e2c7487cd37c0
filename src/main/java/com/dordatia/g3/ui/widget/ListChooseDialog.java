package com.dordatia.g3.ui.widget;

import android.content.Context;

/**
 * Single-choice list: a tap on a row reports its index and closes the dialog
 * (the same dialog as operator.ui.widget.ListChooseDialog, under the name g3 screens use).
 */
public class ListChooseDialog extends com.dordatia.operator.ui.widget.ListChooseDialog {

    public ListChooseDialog(Context context) {
        super(context);
    }
}
