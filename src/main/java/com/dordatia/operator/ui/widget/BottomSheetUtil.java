/*
 * Builds a Material bottom sheet entirely in code: a centered title above a ListView of plain text
 * rows, all created once in the constructor and set as the dialog's content. A row tap passes its
 * zero-based position to the listener, which may be null, and does not close the sheet by itself.
 * show and dismiss first check isShowing, so calling either one twice does nothing extra.
 */
package com.dordatia.operator.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordatia.operator.multitype.MyOnClickListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

/** A bottom sheet with a title and a list of texts; a tap reports the row position. */
public class BottomSheetUtil {

    private final BottomSheetDialog dialog;

    /**
     * The listener is captured at construction and cannot be changed later, and the sheet stays
     * open after a tap unless the listener calls dismiss.
     */
    public BottomSheetUtil(Context activity, String title, List<String> items, final MyOnClickListener listener) {
        dialog = new BottomSheetDialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        TextView titleTV = new TextView(activity);
        titleTV.setText(title);
        titleTV.setGravity(Gravity.CENTER);
        titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // This converts 16dp into pixels for the current screen density, so density 2.0 gives 32
        // px; the int cast drops any fraction.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        titleTV.setPadding(pad, pad, pad, pad);
        root.addView(titleTV, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(activity);
        // ArrayAdapter shows each string as one row, in list order, using the built-in single-line
        // layout.
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onClick(position);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** The sheet's content root, for callers that style it. */
    public View getContentView() {
        // This returns whatever view the dialog holds under the Material library's bottom-sheet
        // id, which can be null if no such view is present.
        return dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
    }
}
