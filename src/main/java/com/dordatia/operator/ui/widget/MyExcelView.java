package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of cells. initByLineAndRow builds it as lines of equal cells; a table laid out in XML
 * instead shows its values in the TextViews tagged "value" (android:tag="value"), in layout order.
 * tvCount is the number of cells and setLayoutShowInfo fills them line by line.
 */
public class MyExcelView extends LinearLayout {
    public static final String VALUE_TAG = "value";

    private final List<TextView> valueCells = new ArrayList<>();
    private List<String> layoutShowInfo = new ArrayList<>();
    private boolean built;

    public MyExcelView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MyExcelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        collectCells();
    }

    /**
     * Builds the table as lines rows of rows cells each, e.g. (6, 4) gives 24 cells; the values
     * of setLayoutShowInfo go in line by line. Any earlier cells are dropped.
     */
    public void initByLineAndRow(int lines, int rows) {
        removeAllViews();
        valueCells.clear();
        built = true;
        int pad = dp(6);
        for (int line = 0; line < lines; line++) {
            LinearLayout lineLayout = new LinearLayout(getContext());
            lineLayout.setOrientation(HORIZONTAL);
            for (int row = 0; row < rows; row++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(pad, pad, pad, pad);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                cell.setTextColor(Color.parseColor("#333333"));
                GradientDrawable border = new GradientDrawable();
                border.setColor(line == 0 || row == 0 ? Color.parseColor("#F2F2F2") : Color.WHITE);
                border.setStroke(1, Color.parseColor("#DDDDDD"));
                cell.setBackground(border);
                cell.setText("- -");
                cell.setTag(VALUE_TAG);
                lineLayout.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
                valueCells.add(cell);
            }
            addView(lineLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (layoutShowInfo != null && !layoutShowInfo.isEmpty()) setLayoutShowInfo(layoutShowInfo);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void collectCells() {
        if (built) return;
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
        layoutShowInfo = values == null ? new ArrayList<>() : new ArrayList<>(values);
        if (valueCells.isEmpty()) collectCells();
        for (int i = 0; i < valueCells.size(); i++) {
            String value = values != null && i < values.size() ? values.get(i) : null;
            valueCells.get(i).setText(value == null ? "- -" : value);
        }
    }

    /** The values last shown. */
    public List<String> getLayoutShowInfo() {
        return layoutShowInfo;
    }
}
