/*
 * Works as a RecyclerView decoration in two steps: getItemOffsets reserves size pixels beside each
 * qualifying item, and onDraw fills that gap with the paint. Both steps ask drawAfter which items
 * qualify, so the reserved space and the drawn line stay in step. Subclasses can override
 * drawAfter and use the protected paint and size.
 */
package com.dordatia.operator.ui.widget.recyclerview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin light grey line between the rows of a list: under each row for a vertical list
 * (orientation 1, the default), right of each item for a horizontal one (0).
 */
public class DividerLine extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    protected final Paint paint = new Paint();
    /**
     * Thickness in raw pixels, not dp; the default is 1px.
     */
    protected int size = 1;
    /**
     * Only HORIZONTAL (0) puts the line on the right side; any other value is drawn as a vertical
     * list's bottom line.
     */
    private final int orientation;

    public DividerLine() {
        this(VERTICAL);
    }

    public DividerLine(int orientation) {
        this.orientation = orientation;
        paint.setColor(Color.parseColor("#E0E0E0"));
        paint.setStyle(Paint.Style.FILL);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** Whether the item at this adapter position gets a line. */
    protected boolean drawAfter(int position, RecyclerView parent) {
        // Returns true for every item by default; an override that skips some positions affects
        // both spacing and drawing.
        return true;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Items without an adapter position, such as those being removed, get no extra space.
        if (position == RecyclerView.NO_POSITION || !drawAfter(position, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == HORIZONTAL) {
            outRect.set(0, 0, size, 0);
        } else {
            outRect.set(0, 0, 0, size);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only the children currently laid out are drawn, so off-screen rows cost nothing.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !drawAfter(position, parent)) continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == HORIZONTAL) {
                // Starts the line past the item's right margin, where getItemOffsets reserved the
                // gap.
                int left = child.getRight() + params.rightMargin;
                c.drawRect(left, child.getTop(), left + size, child.getBottom(), paint);
            } else {
                int top = child.getBottom() + params.bottomMargin;
                // For size 2 and a child whose bottom is at 100 with no margin, this fills y 100
                // to 102 across the list's width inside its padding.
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + size, paint);
            }
        }
    }
}
