/*
 * Builds the bar in code, with no layout file: three weighted slots made by makeSlot, each
 * reporting its fixed position to one shared listener. Because every slot is a MyTextView, setting
 * text and setting an icon are the same setText call. Whether a string shows as a glyph depends
 * only on the icon typeface that MyTextView loads. Callers can reach the slots through the
 * getters, getViewByPosition or the resource ids set in init.
 */
package com.dordatia.operator.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.dordatia.operator.R;

/**
 * Title bar with three slots: left (position 0), centre (1) and right (2). Each slot is a
 * MyTextView that shows either text or an icon-font glyph; a click on a slot is reported with its
 * position.
 */
public class MyToolBar extends LinearLayout {

    /**
     * Receives the clicked slot view together with POSITION_LEFT, POSITION_CENTER or
     * POSITION_RIGHT.
     */
    public interface OnPositionClickListener {
        void onPositionClick(View v, int position);
    }

    public static final int POSITION_LEFT = 0;
    public static final int POSITION_CENTER = 1;
    public static final int POSITION_RIGHT = 2;

    private MyTextView mTvLeftIcon;
    private MyTextView mTvCenterIcon;
    private MyTextView mTvRightIcon;
    /**
     * Read when a slot is clicked, so it can be set or replaced at any time; while it is null,
     * clicks do nothing.
     */
    private OnPositionClickListener mListener;

    public MyToolBar(Context context) {
        super(context);
        init(context);
    }

    public MyToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The bar is at least 48dp tall, and each slot fills that height through MATCH_PARENT.
        setMinimumHeight(dp(48));
        mTvLeftIcon = makeSlot(context, POSITION_LEFT, Gravity.START | Gravity.CENTER_VERTICAL);
        mTvCenterIcon = makeSlot(context, POSITION_CENTER, Gravity.CENTER);
        mTvRightIcon = makeSlot(context, POSITION_RIGHT, Gravity.END | Gravity.CENTER_VERTICAL);
        // The centre slot's title uses 17sp, overriding the 15sp that makeSlot gives every slot.
        mTvCenterIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        // Gives the slots resource ids so views that inflate the bar can find them with
        // findViewById.
        mTvLeftIcon.setId(R.id.tv_left_icon);
        mTvCenterIcon.setId(R.id.tv_center_icon);
        mTvRightIcon.setId(R.id.tv_right_icon);
        addView(mTvLeftIcon, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // With weights 1:2:1, the centre gets half the width; for example, a 400px bar splits into
        // 100, 200 and 100 px slots.
        addView(mTvCenterIcon, new LayoutParams(0, LayoutParams.MATCH_PARENT, 2f));
        addView(mTvRightIcon, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Each lambda captures its own position, so one shared listener can tell the slots apart.
     */
    private MyTextView makeSlot(Context context, final int position, int gravity) {
        MyTextView tv = new MyTextView(context);
        tv.setGravity(gravity);
        tv.setPadding(dp(12), 0, dp(12), 0);
        tv.setTextColor(Color.parseColor("#333333"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Single-line text keeps a long title from making the bar taller.
        tv.setSingleLine(true);
        tv.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onPositionClick(v, position);
            }
        });
        return tv;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    public void setOnPositionClickListener(OnPositionClickListener listener) {
        mListener = listener;
    }

    public MyTextView getTvLeftIcon() {
        return mTvLeftIcon;
    }

    public MyTextView getTvCenterIcon() {
        return mTvCenterIcon;
    }

    public MyTextView getTvRightIcon() {
        return mTvRightIcon;
    }

    /**
     * The slot at position 0 (left), 1 (centre) or 2 (right); null for any other position.
     */
    public View getViewByPosition(int position) {
        switch (position) {
            case POSITION_LEFT:
                return mTvLeftIcon;
            case POSITION_CENTER:
                return mTvCenterIcon;
            case POSITION_RIGHT:
                return mTvRightIcon;
            default:
                return null;
        }
    }

    public String getLeftText() {
        return mTvLeftIcon.getText().toString();
    }

    public String getTvCenter() {
        return mTvCenterIcon.getText().toString();
    }

    public String getRightText() {
        return mTvRightIcon.getText().toString();
    }

    public void setLeftText(String text) {
        mTvLeftIcon.setText(text);
    }

    /** Shows an icon-font glyph on the left. */
    public void setLeftIcon(String icon) {
        // Same call as setLeftText; the string draws as a glyph only if MyTextView loaded the icon
        // font.
        mTvLeftIcon.setText(icon);
    }

    /** The usual back arrow on the left. */
    public void setLeftBackIcon() {
        // Uses the fa_angle_left string resource, which relies on the same icon typeface.
        mTvLeftIcon.setText(getContext().getString(R.string.fa_angle_left));
    }

    public void setTvCenter(String text) {
        mTvCenterIcon.setText(text);
    }

    public void setCenterIcon(String icon) {
        mTvCenterIcon.setText(icon);
    }

    public void setRightText(String text) {
        mTvRightIcon.setText(text);
    }

    public void setRightIcon(String icon) {
        mTvRightIcon.setText(icon);
    }
}
