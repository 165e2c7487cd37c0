/*
 * A scrollable picker that turns scroll position into an item index. The container holds OFFSET
 * blank rows, one row per item, then OFFSET blank rows, so scrolling by i * rowHeight puts item i
 * in the middle slot. onScrollChanged keeps selectedIndex in step with the scroll and sends
 * unsettled reports. After a touch ends, settleCheck polls every 50 ms until the scroll stops,
 * then settle snaps to the nearest row and sends a settled report. selectedIndex and
 * lastReportedIndex are shared by all of these paths, and setItems or setSelectedItem reset them.
 */
package com.dordatia.operator.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker wheel: a vertical list of texts of which three rows show, the middle one between two
 * lines being the selection. Scrolling stops on a whole row. The listener hears every change of
 * the middle row while scrolling (isSelected false) and the row it settles on (isSelected true).
 */
public class WheelView extends ScrollView {

    public interface OnWheelViewListener {
        void onSelected(boolean isSelected, int selectedIndex, String item);
    }

    /** Rows shown above and below the selection. */
    private static final int OFFSET = 1;
    /**
     * With OFFSET 1 this is 3, and onMeasure makes the view exactly that many rows tall.
     */
    private static final int VISIBLE_ROWS = OFFSET * 2 + 1;
    private static final int SELECTED_COLOR = Color.parseColor("#333333");
    private static final int OTHER_COLOR = Color.parseColor("#A0A0A0");

    private final LinearLayout container;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> items = new ArrayList<>();
    /**
     * Every row is this tall, so each settled scroll position is a whole multiple of it.
     */
    private final int rowHeight;
    private boolean singleLine = true;
    private int selectedIndex = 0;
    /**
     * -1 means nothing has been reported yet, so the next report goes out even if the index has
     * not changed.
     */
    private int lastReportedIndex = -1;
    private OnWheelViewListener listener;
    /**
     * Scrolling, flings included, is treated as over when two polls 50 ms apart read the same
     * scrollY; lastY goes back to -1 so the next poll starts fresh.
     */
    private final Runnable settleCheck = new Runnable() {
        private int lastY = -1;

        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastY) {
                lastY = y;
                postDelayed(this, 50);
                return;
            }
            lastY = -1;
            settle();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Must be set before any row exists, because createRow sizes every row with it.
        rowHeight = dp(40);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        linePaint.setColor(Color.parseColor("#83CDE6"));
        linePaint.setStrokeWidth(dp(1));
        // ViewGroups skip onDraw by default, and without this call the two selection lines would
        // never be drawn.
        setWillNotDraw(false);
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> list) {
        setItems(list, 0, singleLine);
    }

    public void setItems(List<String> list, boolean singleLine) {
        setItems(list, 0, singleLine);
    }

    public void setItems(List<String> list, int index) {
        setItems(list, index, singleLine);
    }

    /** Shows the list with the item equal to selected chosen (the first when there is none). */
    public void setItems(List<String> list, String selected) {
        int index = list == null || selected == null ? 0 : Math.max(0, list.indexOf(selected));
        setItems(list, index, singleLine);
    }

    /** Shows the list with the item at index chosen; long texts wrap unless singleLine. */
    public void setItems(List<String> list, int index, boolean singleLine) {
        this.singleLine = singleLine;
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        container.removeAllViews();
        // The blank rows let the first and last items reach the middle slot; for example, 5 items
        // give 7 rows and a scroll range of 0 to 4 * rowHeight.
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createRow(""));
        }
        for (String item : items) {
            container.addView(createRow(item));
        }
        for (int i = 0; i < OFFSET; i++) {
            container.addView(createRow(""));
        }
        lastReportedIndex = -1;
        // The index is clamped into range: 9 with 3 items becomes 2, and an empty list gives 0.
        selectedIndex = items.isEmpty() ? 0 : Math.min(Math.max(index, 0), items.size() - 1);
        refreshColors();
        // Posted so that it runs after the new rows are laid out, since before that the scroll
        // range cannot reach the target.
        post(() -> scrollTo(0, selectedIndex * rowHeight));
        requestLayout();
    }

    /** Turns the wheel to the item equal to item and tells the listener; nothing happens when there is none. */
    public void setSelectedItem(String item) {
        int index = item == null ? -1 : items.indexOf(item);
        if (index < 0) {
            return;
        }
        selectedIndex = index;
        refreshColors();
        // The reset makes report(true) fire even when the index is the same as the last one
        // reported.
        lastReportedIndex = -1;
        report(true);
        post(() -> {
            smoothScrollTo(0, index * rowHeight);
            removeCallbacks(settleCheck);
            // When the smooth scroll stops, settle reports the same row again with isSelected
            // true.
            postDelayed(settleCheck, 50);
        });
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public String getSelectedItem() {
        // Returns null on an empty list, where selectedIndex is 0.
        return selectedIndex < items.size() ? items.get(selectedIndex) : null;
    }

    private TextView createRow(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setText(text);
        tv.setSingleLine(singleLine);
        if (singleLine) {
            tv.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            // Wrapped text gets two lines at 14sp so that it fits the fixed row height.
            tv.setMaxLines(2);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }
        tv.setPadding(dp(12), 0, dp(12), 0);
        return tv;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is ignored.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(rowHeight * VISIBLE_ROWS, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Rounds to the nearest row: with rowHeight 120, t = 170 gives 1.42, so row 1, and t = 185
        // gives 1.54, so row 2.
        int index = indexAt(t);
        if (index != selectedIndex) {
            selectedIndex = index;
            refreshColors();
            report(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Removing the callback first keeps a single poller running across repeated touches.
            removeCallbacks(settleCheck);
            postDelayed(settleCheck, 50);
        }
        return handled;
    }

    @Override
    public void fling(int velocityY) {
        // slower flings, so the wheel stays readable
        super.fling(velocityY / 3);
    }

    /** Puts the nearest row in the middle and tells the listener. */
    private void settle() {
        if (items.isEmpty()) {
            return;
        }
        // The snap target keeps the same index, so the smooth scroll causes no further unsettled
        // reports.
        selectedIndex = indexAt(getScrollY());
        int target = selectedIndex * rowHeight;
        if (getScrollY() != target) {
            smoothScrollTo(0, target);
        }
        refreshColors();
        // Forces the settled report, even for a row that was already reported while scrolling.
        lastReportedIndex = -1;
        report(true);
    }

    private int indexAt(int scrollY) {
        if (items.isEmpty()) {
            return 0;
        }
        int index = Math.round(scrollY / (float) rowHeight);
        return Math.min(Math.max(index, 0), items.size() - 1);
    }

    private void report(boolean isSelected) {
        if (listener == null || items.isEmpty()) {
            return;
        }
        // Unsettled reports are sent only when the row changes; settled reports are always sent.
        if (!isSelected && selectedIndex == lastReportedIndex) {
            return;
        }
        lastReportedIndex = selectedIndex;
        listener.onSelected(isSelected, selectedIndex, items.get(selectedIndex));
    }

    private void refreshColors() {
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView tv = (TextView) container.getChildAt(i);
            // Child i shows item i - OFFSET, so the blank rows never match and stay grey.
            tv.setTextColor(i - OFFSET == selectedIndex ? SELECTED_COLOR : OTHER_COLOR);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The canvas is in content coordinates, so adding scrollY keeps both lines fixed around
        // the middle slot on screen.
        float top = getScrollY() + rowHeight * OFFSET;
        float bottom = top + rowHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
    }

    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }
}
