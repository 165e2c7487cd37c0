/*
 * A counter widget with a minus button, a plus button and a number text between them, inflated
 * into this LinearLayout and bound by ButterKnife. The value is kept only as the displayed text.
 * Each method reads that text back, parses it, adjusts the number and writes it again. Plus caps
 * the value at mMax, minus floors it at 0, and setMaxNumber re-clamps the shown value whenever the
 * cap changes.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dordatia.operator.R;

/**
 * 数字编辑控件
 */
public class NumberEditView extends LinearLayout {

    @BindView(R.id.reduce_tv)
    MyTextView mReduceTv;
    @BindView(R.id.plus_tv)
    MyTextView mPlusTv;
    @BindView(R.id.number_edit)
    MyTextView mNumberEdit;
    /**
     * Upper bound used by doPlus and setMaxNumber; it stays 10 until setMaxNumber changes it.
     */
    private int mMax = 10;//数字最大值

    public NumberEditView(Context context) {
        this(context, null);
    }

    public NumberEditView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.number_edit_view, this);
        // Binding must come after the inflate, because the ids it looks up exist only once the
        // layout is attached to this view.
        ButterKnife.bind(this);
    }

    /**
     * 设置当前数字
     *
     * @param number
     */
    public void setCurrent(int number) {
        // Negative input is shown as 0, e.g. -3 is written as "0".
        int current = number < 0 ? 0 : number;
        mNumberEdit.setText(String.valueOf(current));
    }

    /**
     * 获取当前的数字
     *
     * @return
     */
    public int getCurrent() {
        return Integer.valueOf(mNumberEdit.getText().toString());
    }

    /**
     * 设置最大的数字
     *
     * @param max
     */
    public void setMaxNumber(int max) {
        this.mMax = max;
        String number = mNumberEdit.getText().toString();
        int currentNumber = 0;
        try {
            currentNumber = Integer.valueOf(number);
        } catch (Exception e) {
        }

        // This only ever lowers the value: 8 with a new max of 5 shows 5, while 3 stays 3. Text
        // that fails to parse is written back as 0.
        int current = currentNumber > max ? max : currentNumber;
        mNumberEdit.setText(String.valueOf(current));
    }

    /**
     * 数字加
     */
    @OnClick(R.id.plus_tv)
    public void doPlus() {
        String number = mNumberEdit.getText().toString();
        int currentNumber = 0;
        try {
            currentNumber = Integer.valueOf(number);
        } catch (Exception e) {
        }

        // Unparseable text counts as 0, so a click shows 1. At the cap, 10 becomes 11 and is
        // clamped back to 10.
        currentNumber++;
        currentNumber = mMax < currentNumber ? mMax : currentNumber;
        mNumberEdit.setText(String.valueOf(currentNumber));
    }

    /**
     * 数字减
     */
    @OnClick(R.id.reduce_tv)
    public void doReduce() {
        String number = mNumberEdit.getText().toString();
        int currentNumber = 0;
        try {
            currentNumber = Integer.valueOf(number);
        } catch (Exception e) {
        }

        // The value never goes below zero: 0 becomes -1 and is clamped to 0.
        currentNumber--;
        currentNumber = currentNumber < 0 ? 0 : currentNumber;
        mNumberEdit.setText(String.valueOf(currentNumber));
    }
}
