/*
 * Reserves a 1 px gap below each row and paints it grey. getItemOffsets makes the space and onDraw
 * fills it, so both must use the same size.
 */
package com.dordatia.g3.ui.widget.recylerview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A 1 px light grey line under every row of a vertical list.
 */
public class DividerLine extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int size = 1;

    public DividerLine() {
        paint.setColor(Color.parseColor("#E0E0E0"));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The line spans the list's width inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();
        // Only the attached children are drawn, so the lines follow the rows now on screen.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, where the reserved gap begins.
            int top = child.getBottom() + params.bottomMargin;
            c.drawRect(left, top, right, top + size, paint);
        }
    }
}
