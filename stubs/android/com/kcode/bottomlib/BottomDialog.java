/*
 * Stand-in for the library bottomSheetLib (com.kcode:bottomSheetLib:1.0.3), written for this project
 * because no registry serves it. Written from the app's calls (which follow a modified copy of the
 * library): a bottom dialog with one tag per value group and a single-choice list of values.
 */
package com.kcode.bottomlib;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog: a title, a row of tags (one per value group), the values of the current tag as a
 * single-choice list, and OK/Cancel. Tapping a tag calls {@link OnClickListener#tagClick}; the caller
 * answers with {@link #changeItems}. OK gives the chosen value of every tag to
 * {@link OnClickListener#okClick}.
 */
public class BottomDialog extends AppCompatDialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_VALUES = "values";
    private static final String ARG_NAMES = "names";

    /** Callbacks of the dialog. */
    public interface OnClickListener {
        /** A value of the current tag was chosen. */
        void itemClick(int position);

        /** Tag {@code position} was tapped; answer with {@link #changeItems}. */
        void tagClick(int position);

        /** OK: the chosen value of each tag, in tag order. */
        void okClick(String[] values);
    }

    private String firstKey;
    private String secondKey;
    private OnClickListener listener;
    private final ArrayList<String> items = new ArrayList<>();
    private String[] selected = new String[0];
    private int currentTag;
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private LinearLayout tagRow;

    public static BottomDialog newInstance(String title, List<String> values, List<String> names) {
        BottomDialog d = new BottomDialog();
        Bundle b = new Bundle();
        b.putString(ARG_TITLE, title);
        b.putStringArrayList(ARG_VALUES, values == null ? new ArrayList<>() : new ArrayList<>(values));
        b.putStringArrayList(ARG_NAMES, names == null ? new ArrayList<>() : new ArrayList<>(names));
        d.setArguments(b);
        return d;
    }

    public String getFirstKey() {
        return firstKey;
    }

    public void setFirstKey(String firstKey) {
        this.firstKey = firstKey;
    }

    public String getSecondKey() {
        return secondKey;
    }

    public void setSecondKey(String secondKey) {
        this.secondKey = secondKey;
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    /** Shows the dialog with {@code checked[i]} preselected for tag i. */
    public void show(FragmentManager manager, String[] checked) {
        selected = checked == null ? new String[0] : checked.clone();
        show(manager, "BottomDialog");
    }

    /** Replaces the listed values by those of tag {@code tagPosition} and makes it the current tag. */
    public void changeItems(List<String> values, int tagPosition) {
        currentTag = tagPosition;
        items.clear();
        if (values != null) items.addAll(values);
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle a = requireArguments();
        ArrayList<String> values = a.getStringArrayList(ARG_VALUES);
        if (items.isEmpty() && values != null) items.addAll(values);
        ArrayList<String> names = a.getStringArrayList(ARG_NAMES);
        int tags = names == null ? 0 : names.size();
        if (selected.length < tags) {
            String[] grown = new String[tags];
            System.arraycopy(selected, 0, grown, 0, selected.length);
            selected = grown;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        android.content.Context c = requireContext();
        Bundle a = requireArguments();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        LinearLayout bar = new LinearLayout(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancel = new Button(c);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismissAllowingStateLoss());
        TextView title = new TextView(c);
        title.setText(a.getString(ARG_TITLE));
        title.setGravity(Gravity.CENTER);
        Button ok = new Button(c);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            dismissAllowingStateLoss();
            if (listener != null) listener.okClick(chosen());
        });
        bar.addView(cancel);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(ok);
        root.addView(bar);

        HorizontalScrollView scroll = new HorizontalScrollView(c);
        tagRow = new LinearLayout(c);
        ArrayList<String> names = a.getStringArrayList(ARG_NAMES);
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                final int pos = i;
                TextView tag = new TextView(c);
                tag.setPadding(24, 16, 24, 16);
                tag.setOnClickListener(v -> {
                    currentTag = pos;
                    refresh();
                    if (listener != null) listener.tagClick(pos);
                });
                tagRow.addView(tag);
            }
        }
        scroll.addView(tagRow);
        root.addView(scroll);

        listView = new ListView(c);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(c, android.R.layout.simple_list_item_single_choice, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (currentTag < selected.length) selected[currentTag] = items.get(position);
            refresh();
            if (listener != null) listener.itemClick(position);
        });
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        refresh();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        Window w = d == null ? null : d.getWindow();
        if (w != null) {
            w.setGravity(Gravity.BOTTOM);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void refresh() {
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        ArrayList<String> names = requireArguments().getStringArrayList(ARG_NAMES);
        for (int i = 0; i < tagRow.getChildCount(); i++) {
            TextView tag = (TextView) tagRow.getChildAt(i);
            String value = i < selected.length && selected[i] != null ? ": " + selected[i] : "";
            tag.setText((names != null && i < names.size() ? names.get(i) : "") + value);
            tag.setTextColor(getResources().getColor(i == currentTag ? R.color.green : R.color.black, null));
        }
        listView.clearChoices();
        String sel = currentTag < selected.length ? selected[currentTag] : null;
        int index = sel == null ? -1 : items.indexOf(sel);
        if (index >= 0) listView.setItemChecked(index, true);
    }

    private String[] chosen() {
        String[] out = new String[selected.length];
        for (int i = 0; i < out.length; i++) out[i] = selected[i] == null ? "" : selected[i];
        return out;
    }
}
