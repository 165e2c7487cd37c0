package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A table laid out in XML as rows of cells. The cells that show values are the TextViews tagged
 * "value" (android:tag="value"), in layout order; tvCount is their number and setLayoutShowInfo
 * fills them.
 */
public class MyExcelView extends LinearLayout {
    public static final String VALUE_TAG = "value";

    private final List<TextView> valueCells = new ArrayList<>();

    public MyExcelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MyExcelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        collectCells();
    }

    private void collectCells() {
        valueCells.clear();
        collect(this);
    }

    private void collect(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && VALUE_TAG.equals(child.getTag())) {
                valueCells.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child);
            }
        }
    }

    /** Number of value cells. */
    public int getTvCount() {
        if (valueCells.isEmpty()) collectCells();
        return valueCells.size();
    }

    /** Writes the values into the value cells in order; missing values show "- -". */
    public void setLayoutShowInfo(List<String> values) {
        if (valueCells.isEmpty()) collectCells();
        for (int i = 0; i < valueCells.size(); i++) {
            String value = values != null && i < values.size() ? values.get(i) : null;
            valueCells.get(i).setText(value == null ? "- -" : value);
        }
    }
}
