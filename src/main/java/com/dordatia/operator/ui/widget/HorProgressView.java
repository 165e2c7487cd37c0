/*
 * Builds, entirely in code, a vertical block for one progress step: an info line, then a row where
 * a horizontal ProgressBar takes all spare width beside a percent label, then a thin divider.
 * setProgress clamps the value, keeps it as a float, and shows its truncated integer on both the
 * bar and the label. The dp helper converts sizes to pixels for the screen's density.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One step of an upgrade: a line of text, a horizontal progress bar (0 to 100) with its
 * percentage, and an optional line under it.
 */
public class HorProgressView extends LinearLayout {
    private TextView mInfoTv;
    private ProgressBar mProgressBar;
    private TextView mPercentTv;
    private View mBottomLine;
    /**
     * This holds the clamped value exactly as set; the bar and label show only its integer part.
     */
    private float mProgress;

    public HorProgressView(Context context) {
        super(context);
        init(context);
    }

    public HorProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        int pad = dp(12);
        // There is no bottom padding, so the divider sits on the block's bottom edge.
        setPadding(pad, dp(8), pad, 0);

        mInfoTv = new TextView(context);
        mInfoTv.setTextColor(Color.parseColor("#333333"));
        mInfoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        addView(mInfoTv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // The three-argument constructor with the horizontal style attribute is what makes this a
        // bar rather than a spinner.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        // A width of 0 with weight 1 gives the bar all the width the percent label leaves.
        row.addView(mProgressBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mPercentTv = new TextView(context);
        mPercentTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        mPercentTv.setPadding(dp(8), 0, 0, 0);
        mPercentTv.setText("0%");
        row.addView(mPercentTv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mBottomLine = new View(context);
        mBottomLine.setBackgroundColor(Color.parseColor("#E0E0E0"));
        // Height 1 is raw pixels, not dp, so the line stays one pixel thick at every density.
        LayoutParams lineLp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lineLp.topMargin = dp(8);
        addView(mBottomLine, lineLp);
    }

    private int dp(int v) {
        // The helper multiplies by screen density and truncates, so 12 at density 2.75 gives 33.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setShowInfo(String info) {
        mInfoTv.setText(info);
    }

    public String getShowInfo() {
        return mInfoTv.getText() == null ? null : mInfoTv.getText().toString();
    }

    /** Progress in percent; values outside 0..100 are clamped. */
    public void setProgress(float progress) {
        // For example, 150 becomes 100 and -3 becomes 0. A value of 42.9 is stored as 42.9 but
        // shown as 42 and "42%".
        mProgress = Math.max(0f, Math.min(100f, progress));
        mProgressBar.setProgress((int) mProgress);
        mPercentTv.setText((int) mProgress + "%");
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgressColor(int color) {
        mProgressBar.setProgressTintList(ColorStateList.valueOf(color));
    }

    public void showBottomLine(boolean show) {
        mBottomLine.setVisibility(show ? VISIBLE : GONE);
    }
}
