/*
 * Builds its three TextViews in code, with no layout file: a label that takes the free width, a
 * value sized to its text, and an arrow that starts hidden. Callers set both texts and the arrow's
 * visibility, and register a click listener for the whole row through the adapter method.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A settings row: label on the left, value on the right, an optional arrow at the end.
 */
public class MyItemViewWithRightText extends LinearLayout {

    public interface MyOnclickListener {
        void onClick(View v);
    }

    /**
     * Created once in the constructor and never replaced, so the setters always update the same
     * views.
     */
    private final TextView leftTv;
    private final TextView rightTv;
    private final TextView arrowTv;

    public MyItemViewWithRightText(Context context) {
        this(context, null);
    }

    public MyItemViewWithRightText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(16);
        // The row has 16dp padding at the sides and 14dp above and below, and is at least 48dp
        // tall.
        setPadding(pad, dp(14), pad, dp(14));
        setMinimumHeight(dp(48));

        leftTv = new TextView(context);
        leftTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // A width of 0 with weight 1 lets the label fill whatever space the value and the arrow
        // leave.
        addView(leftTv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        rightTv = new TextView(context);
        rightTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        rightTv.setGravity(Gravity.END);
        addView(rightTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        arrowTv = new TextView(context);
        arrowTv.setText(">");
        arrowTv.setPadding(dp(8), 0, 0, 0);
        // GONE instead of INVISIBLE, so a hidden arrow takes up no width.
        arrowTv.setVisibility(GONE);
        addView(arrowTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLeftContent(String text) {
        leftTv.setText(text);
    }

    public void setRightContent(String text) {
        rightTv.setText(text);
    }

    /** The value shown on the right; "" when there is none. */
    public String getRightContent() {
        // Converts the CharSequence to a String for callers.
        return rightTv.getText() == null ? "" : rightTv.getText().toString();
    }

    public void showRightArrow(boolean show) {
        arrowTv.setVisibility(show ? VISIBLE : GONE);
    }

    /** Clicks on the whole row. */
    public void setMyOnclickListener(final MyOnclickListener listener) {
        // Adapts the row's interface to View.OnClickListener with a method reference; passing null
        // removes the click handler.
        setOnClickListener(listener == null ? null : listener::onClick);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
