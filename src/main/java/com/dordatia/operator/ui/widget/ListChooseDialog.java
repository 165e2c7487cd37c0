/*
 * Extends Dialog and builds its single-choice list in onCreate, so setTitle and setItems can be
 * called before the first show and take effect when the view is built. items is one list owned by
 * the dialog and shared with the adapter. That is why setItems refills it in place and notifies
 * the adapter instead of creating a new one.
 */
package com.dordatia.operator.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice list: a tap on a row reports its index and closes the dialog.
 */
public class ListChooseDialog extends Dialog {

    public interface MyOnSelectedListener {
        void onSelected(int position);
    }

    /**
     * This is read only in onCreate, so calling setTitle after the dialog is built does not change
     * the title on screen.
     */
    private CharSequence title = "";
    private final ArrayList<String> items = new ArrayList<>();
    /**
     * This is the initial checked row; any value outside 0..size-1 leaves nothing checked.
     */
    private int selected = -1;
    private MyOnSelectedListener listener;
    /**
     * This stays null until onCreate runs, and setItems relies on that to skip view updates before
     * then.
     */
    private ArrayAdapter<String> adapter;
    private ListView listView;

    public ListChooseDialog(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title;
    }

    /** The rows, and the index checked at start (-1 for none). */
    public void setItems(List<String> items, int selected) {
        // The list is cleared and refilled in place because the adapter holds this very list
        // object.
        this.items.clear();
        if (items != null) this.items.addAll(items);
        this.selected = selected;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Old checks are cleared first so a stale index does not stay checked. For example,
            // after shrinking from 5 rows to 2, row 4 was checked and is now out of range, so
            // nothing is checked.
            listView.clearChoices();
            if (selected >= 0 && selected < this.items.size()) {
                listView.setItemChecked(selected, true);
                listView.setSelection(selected);
            }
        }
    }

    public void setMyOnSelectedListener(MyOnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, which happens at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setPadding(pad, pad, pad, pad);
        root.addView(titleView);

        listView = new ListView(context);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The single_choice row layout draws a radio mark that follows the list's checked state.
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, items);
        listView.setAdapter(adapter);
        if (selected >= 0 && selected < items.size()) {
            listView.setItemChecked(selected, true);
            listView.setSelection(selected);
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog is dismissed first, so the listener runs with this dialog already
            // closing.
            dismiss();
            if (listener != null) listener.onSelected(position);
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }
}
